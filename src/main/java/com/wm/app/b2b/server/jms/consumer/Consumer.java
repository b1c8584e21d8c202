package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.JournalLogger;

/**
 * A consumer of a JMS trigger: owns the poll thread that calls receiveMessages while _state is 0.
 */
abstract class Consumer
{
  /** Milliseconds the poll thread waits after a failed poll, after running out of memory, or between polls while suspended */
  static final int RETRY_WAIT = 1000;

  /** Milliseconds stop waits for the poll thread to end */
  static final int STOP_WAIT = 30000;

  ConnectionAlias _alias;
  JMSTrigger _trigger;
  ControlledConsumerThreadPool _threadPool;
  MessagingLogger _messagingLogger;

  /** Messages per receive; always the trigger's batch size, which also decides how they are processed */
  int _batchSize;

  /** True while the poll thread is blocked in receive */
  volatile boolean _isWaiting = false;

  /** 0 while running; stop sets 1 */
  volatile int _state;

  private final ConsumerContextFactory _contextFactory;
  private final Object _lock = new Object();
  private boolean _contextReturned = false;
  private Thread _thread;

  protected Consumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool,
      ConsumerContextFactory contextFactory)
    throws JMSSubsystemException
  {
    _alias = alias;
    _trigger = trigger;
    _threadPool = threadPool;
    _contextFactory = contextFactory;
    _messagingLogger = new MessagingLogger();
    _batchSize = trigger.getBatchSize();
    _state = 0;
  }

  /**
   * One poll cycle.
   */
  protected abstract void receiveMessages() throws Exception;

  ConsumerContextFactory getContextFactory()
  {
    return _contextFactory;
  }

  boolean isSuspended()
  {
    return _trigger.getState() == JMSTrigger.STATE_SUSPENDED;
  }

  /**
   * Start the poll thread.
   */
  void start(String threadName)
  {
    _thread = new Thread(this::poll, threadName);
    _thread.setDaemon(true);
    _thread.start();
  }

  /**
   * Stop polling and wait for the poll thread to end its current receive.
   */
  void stop() throws InterruptedException
  {
    _state = 1;
    synchronized (_lock)
    {
      _lock.notifyAll();
    }
    if (_thread != null)
      _thread.join(STOP_WAIT);
  }

  private void poll()
  {
    while (_state == 0)
    {
      try
      {
        receiveMessages();
        if (isSuspended())
          pause(RETRY_WAIT);
      }
      catch (ConsumerContextException e)
      {
        // Every context is held by a worker: wait until one comes back.
        synchronized (_lock)
        {
          waitOn(_contextReturned ? 0 : RETRY_WAIT);
          _contextReturned = false;
        }
      }
      catch (Throwable t)
      {
        if (_state == 0)
        {
          JournalLogger.logError(999, 134, "JMS trigger " + _trigger.getName() + " failed to receive messages: " + t);
          pause(RETRY_WAIT);
        }
      }
    }
  }

  /**
   * Called by the pool whenever a context is returned or released.
   */
  void contextReturned()
  {
    synchronized (_lock)
    {
      _contextReturned = true;
      _lock.notifyAll();
    }
  }

  /**
   * Wait the given time, or less if the consumer stops.
   */
  void pause(long millis)
  {
    long end = System.currentTimeMillis() + millis;
    synchronized (_lock)
    {
      for (long left = millis; _state == 0 && left > 0; left = end - System.currentTimeMillis())
        waitOn(left);
    }
  }

  private void waitOn(long millis)
  {
    if (millis > 0 && _state == 0)
    {
      try
      {
        _lock.wait(millis);
      }
      catch (InterruptedException e)
      {
        // Ignore
      }
    }
  }

  /**
   * The messages received on the context but not dispatched are recovered, so they are delivered
   * again, and the poll thread waits a while for memory to be freed.
   */
  void handleOutOfMemoryError(OutOfMemoryError error, ConsumerContext context)
  {
    JournalLogger.logError(999, 134, "JMS trigger " + _trigger.getName() + " ran out of memory; its received messages are recovered: " + error);
    try
    {
      context.getSession().recover();
    }
    catch (Exception e)
    {
      JournalLogger.logError(999, 134, "JMS trigger " + _trigger.getName() + " could not recover its messages: " + e);
    }
    pause(RETRY_WAIT);
  }
}

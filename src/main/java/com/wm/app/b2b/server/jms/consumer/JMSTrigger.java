package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A JMS trigger: consumes the messages of its queues on a connection alias and runs its service
 * for them. start creates its consumer, one poll thread, and stop ends it.
 */
public class JMSTrigger
{
  public static final int STATE_ENABLED = 0;
  public static final int STATE_DISABLED = 1;
  public static final int STATE_SUSPENDED = 2;

  private final String _name;
  private final ConnectionAlias _alias;
  private final String[] _destinations;
  private final String _serviceName;

  private int _batchSize = 1;
  private int _prefetchSize = 1;
  private int _maxThreads = 1;
  private int _throttle = 100;
  private int _redeliveryFailureAction = 0;

  private volatile int _state = STATE_DISABLED;
  private volatile boolean _consumerStarted = false;
  private ControlledConsumerThreadPool _threadPool;
  final List<ContinuousConsumer> _consumers = new ArrayList<ContinuousConsumer>();

  /**
   * @param destinations the names of the queues consumed
   * @param serviceName full name of the service run for the messages
   */
  public JMSTrigger(String name, ConnectionAlias alias, String[] destinations, String serviceName)
  {
    _name = name;
    _alias = alias;
    _destinations = destinations;
    _serviceName = serviceName;
  }

  public String getName()
  {
    return _name;
  }

  public String getAliasName()
  {
    return _alias.getName();
  }

  public String[] getDestinations()
  {
    return _destinations;
  }

  public String getServiceName()
  {
    return _serviceName;
  }

  public int getBatchSize()
  {
    return _batchSize;
  }

  /** Messages handed to the service at once; read when the trigger starts */
  public void setBatchSize(int batchSize)
  {
    _batchSize = Math.max(1, batchSize);
  }

  public int getPrefetchSize()
  {
    return _prefetchSize;
  }

  /** Messages taken at once through the messaging client's cached receive */
  public void setPrefetchSize(int prefetchSize)
  {
    _prefetchSize = prefetchSize;
  }

  /** Most messages processed at once, before the throttle; read when the trigger starts */
  public void setMaxThreads(int maxThreads)
  {
    _maxThreads = Math.max(1, maxThreads);
  }

  /**
   * Percentage of the maximum threads that may run; the consumers' pools follow it at once.
   */
  public synchronized void setThrottle(int percent)
  {
    _throttle = percent;
    for (ContinuousConsumer consumer : _consumers)
      consumer.notifyThrottleChange();
  }

  /**
   * The throttled maximum threads, at least 1.
   */
  synchronized int getTotalThrottledThreads(int consumerIndex)
  {
    return Math.max(1, _maxThreads * _throttle / 100);
  }

  public int getRedeliveryFailureAction()
  {
    return _redeliveryFailureAction;
  }

  /** 1: messages received while the trigger is suspended are recovered instead of processed */
  public void setRedeliveryFailureAction(int action)
  {
    _redeliveryFailureAction = action;
  }

  public int getState()
  {
    return _state;
  }

  public boolean isConsumerStarted()
  {
    return _consumerStarted;
  }

  /** Stop receiving until resume */
  public void suspend()
  {
    if (_consumerStarted)
      _state = STATE_SUSPENDED;
  }

  public void resume()
  {
    if (_consumerStarted)
      _state = STATE_ENABLED;
  }

  /**
   * Create the consumer and start its poll thread.
   */
  public synchronized void start() throws JMSSubsystemException
  {
    if (_consumerStarted)
      return;
    _threadPool = createThreadPool();
    ConsumerContextFactory factory = new ConsumerContextFactory(_alias, this);
    _state = STATE_ENABLED;
    _consumerStarted = true;
    ContinuousConsumer consumer = new ContinuousConsumer(_alias, this, _threadPool, factory, 0);
    _consumers.add(consumer);
    consumer.start("JMS trigger " + _name + " consumer 0");
  }

  ControlledConsumerThreadPool createThreadPool()
  {
    return new ControlledConsumerThreadPool(_name);
  }

  /**
   * Stop the poll threads, wait for the messages being processed, and destroy the consumers and
   * their sessions.
   */
  public synchronized void stop() throws InterruptedException
  {
    if (!_consumerStarted)
      return;
    _state = STATE_DISABLED;
    _consumerStarted = false;
    for (ContinuousConsumer consumer : _consumers)
      consumer.stop();
    boolean idle = _threadPool.shutdown(Consumer.STOP_WAIT);
    if (!idle)
      JournalLogger.logWarning(999, 134, "JMS trigger " + _name + " stopped with " + _threadPool.getActiveCount() + " messages still in process");
    for (ContinuousConsumer consumer : _consumers)
      consumer.destroy();
    _consumers.clear();
  }
}

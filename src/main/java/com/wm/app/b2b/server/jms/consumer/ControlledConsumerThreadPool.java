package com.wm.app.b2b.server.jms.consumer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The worker threads of a trigger. How many run at once is bounded by the consumers' context pools,
 * whose maximum follows the trigger's throttle.
 */
class ControlledConsumerThreadPool
{
  private final String _name;
  private final ExecutorService _executor;
  private final AtomicLong _nextTask = new AtomicLong();
  private final AtomicInteger _active = new AtomicInteger();

  ControlledConsumerThreadPool(String triggerName)
  {
    _name = triggerName;
    AtomicLong nextThread = new AtomicLong();
    _executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "JMS trigger " + _name + " worker " + nextThread.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * Run the task on a worker thread.
   * @return the ID of the task's run
   */
  String runTarget(Runnable task)
  {
    _active.incrementAndGet();
    try
    {
      _executor.execute(task);
    }
    catch (RuntimeException e)
    {
      _active.decrementAndGet();
      throw e;
    }
    return _name + "#" + _nextTask.incrementAndGet();
  }

  /**
   * Called by a task when it is done with its thread.
   */
  void onComplete()
  {
    _active.decrementAndGet();
  }

  /** Tasks started and not yet complete */
  int getActiveCount()
  {
    return _active.get();
  }

  /**
   * Accept no more tasks and wait for the running ones to end.
   * @return true when all ended in time
   */
  boolean shutdown(long millis) throws InterruptedException
  {
    _executor.shutdown();
    return _executor.awaitTermination(millis, TimeUnit.MILLISECONDS);
  }
}

package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * This class represents a JMS Session and all Message Consumers associated with one cycle
 * of retrieving messages from the internal JOIN queue
 */
class PooledConsumerContext implements Comparable<PooledConsumerContext> 
{
  /** The pool owning this pooled connection wrapper */
  volatile ConsumerContextPool _pool;

  /** Used during recycling */
  volatile boolean _used;
  
  /** Contains ConsumerContexts **/
  private ConsumerContextFactory _consumerContextFactory;
  
  /** Contains Session and MessageConsumers **/
  private ConsumerContext _consumerContext;
  
  /**
   * Set through setID and used only to identify the context in logs.
   */
  private long _id;
  
  /**
   * 0 means no idle period is running. It is set on the first idle return and cleared by any
   * non-idle return.
   */
  private long _inactiveTimeStamp = 0;

  /**
   * The owning pool: serializes the size check and release for concurrent idle returns of all its
   * contexts.
   */
  private final Object _returnSync;
  private long _insertTime = 0;
  
  private String _threadID;
  private boolean _hasOutstandingHsRequests = false;  

  private static final String POOLED_CONSUMER_TIMEOUT_PROPERTY =
    "watt.server.jms.trigger.pooledConsumer.timeout";

  private static final int POOLED_CONSUMER_TIMEOUT_DEFAULT = 20000;

  /**
   * Milliseconds an idle context may stay pooled: default 20000, never below 1000, so a configured
   * 500 becomes 1000.
   */
  public static final int POOLED_CONSUMER_TIMEOUT;

  static 
  {
    int timeout = Config.getIntProperty(POOLED_CONSUMER_TIMEOUT_DEFAULT, POOLED_CONSUMER_TIMEOUT_PROPERTY);
    if (timeout < 1000) 
      timeout = 1000;
    POOLED_CONSUMER_TIMEOUT = timeout;
  }

  /**
   * Create an instance with a ConsumerContextFactory and associated ConsumerContextPool
   */
  public PooledConsumerContext(
      ConsumerContextFactory consumerContextFactory, 
      ConsumerContextPool pool) throws JMSSubsystemException 
  {
      _consumerContextFactory = consumerContextFactory;
      _consumerContext = _consumerContextFactory.createConsumerContext();
      _pool = pool;
      _used = false;
      _returnSync = pool;
  }

  /**
   * Store the system time when the task is added to the ExecutionService
   */
  void resetInsertTime() 
  {
      _insertTime = System.currentTimeMillis();  
  }
  
  /**
   * Store the execution service thread ID that is processing
   * messages
   */
  public void setThreadID(String threadID) 
  {
    _threadID = threadID;
  }

  /** 
   * Does nothing.
   */
  public void interruptActiveSession() 
  {
  }

  /**
   * Recreate the consumer context and return this wrapper back to the pool.
   * If the consumer context cannot be recreated the wrapper is released.
   * 
   * @param sessionIdle
   *            True if the message consumers are idle from no messages.
   */
  
  public void poolReturnAndRefresh(boolean sessionIdle )
  {
    // If the context cannot be recreated, the wrapper is released instead of returned.
    try
    {
      refreshConsumerContext();
      poolReturn(sessionIdle);
    }
    catch (JMSSubsystemException jmse)
    {
      poolRelease();
    }
  }
  
  public void poolReturn(boolean idle) 
  {
    poolReturn(idle, false);
  }
  
  /**
   * With a 20000 ms timeout, the first idle return at t=0 starts the timer and returns the
   * context. An idle return at t=25000 releases it if the pool is above minimum, and otherwise
   * returns it.
   */
  public void poolReturn(boolean idle, boolean hasOutstandingHsRequests) 
  {
    _consumerContext.setIdle(idle);
    _hasOutstandingHsRequests = hasOutstandingHsRequests;
    if (!idle) 
    {
        // Reset inactive timer stamp before the context can be taken again
        _inactiveTimeStamp = 0;
        poolReturn();
    } 
    else 
    {
        long now = System.currentTimeMillis();
        if (_inactiveTimeStamp == 0) 
        {
            _inactiveTimeStamp = now;  
            poolReturn();
        } 
        else if (now - _inactiveTimeStamp < POOLED_CONSUMER_TIMEOUT)
        {
            poolReturn();
        } 
        else 
        {
          synchronized(_returnSync)
          {
              // Keeps the pool from shrinking below its minimum size.
              if( _pool.count() > _pool.getMinSize() )
              {
                  poolRelease();
              }
              else
              {
                  poolReturn();
              }
          }
        }
    }
  }

  /**
   * Ignored when the context is not marked used.
   */
  private void poolReturn()
  {
      if (_used == true) 
      {
        // Return to the owning pool
        _pool.returnToPool(this);
      }
  }
 
  /**
   * This method is called to cleanup the wrapper. 
   */
  public void poolRelease() 
  {
    // Only a used context is released. Clearing _pool and _used makes a second release a no-op.
    if (_used == true) 
    {
      JournalLogger.logDebugPlus(2, 79, 134, _id);
      destroy();
      _pool.release(this);
      _pool = null;
      _used = false;
    }
  }

  /*
   * Order contexts with outstanding horizontal scalability requests last,
   * otherwise by the time they were inserted
   */
  @Override
  public int compareTo(PooledConsumerContext compare)
  {
    // Contexts with outstanding HS requests sort after the others. Within each group, earlier
    // insert times come first.
    if(_hasOutstandingHsRequests == compare._hasOutstandingHsRequests)
    {
      if( _insertTime > compare._insertTime )
        return 1;
      else
       return -1;
    }
    else if(_hasOutstandingHsRequests)
    {
      return 1;
    }
    else
    {
      return -1;
    }
  }
  
  /**
   * Return consumer context for this instance
   * @return consumer context
   */
  ConsumerContext getConsumerContext()
  {
    return _consumerContext;
  }
  
  /**
   * More than one message consumer means the context joins several destinations.
   */
  boolean isJoin()
  {
    return _consumerContext.getMessageConsumerCount() > 1;
  }
   
  /**
   * Destroy and recreate consumer context
   * @throws JMSSubsystemException 
   */
  public void refreshConsumerContext() throws JMSSubsystemException
  {
    // The old context is destroyed before a new one is created. If creation throws,
    // poolReturnAndRefresh releases the wrapper.
    _consumerContext.destroy();
    _consumerContext = _consumerContextFactory.createConsumerContext(); 
  }
  
  /**
   * Destroy all resources held by context
   */
  void destroy() 
  {
    if( _consumerContext != null)
      _consumerContext.destroy();
  }

  /**
   * Return the unique id for this context
   */
  public long getID() 
  {
    return _id;
  }

  /**
   * Set the unique id for this context
   */
  public void setID(long id) 
  {
    _id = id;
  }
  
  /**
   * Return timestamp when inactive
   */
  public long getInactiveTimeStamp() 
  {
    return _inactiveTimeStamp;
  }
  
  /**
   * Reset activity timestamp 
   */
  public void resetInactiveTimeStamp()
  {
      _inactiveTimeStamp = 0;
  }
}

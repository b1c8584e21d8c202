package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * Consumer that pulls messages for one consumer index of a trigger. Each receive borrows a context
 * from a pool whose maximum follows the trigger's throttle for that index.
 */
class ContinuousConsumer
  extends Consumer
{
  ConsumerContextPool _sessionPool;

  int _consumerIndex;
  
  /**
   * Receive timeout in milliseconds: default 3000, never below 100, so a configured 50 becomes
   * 100.
   */
  static final int POLLING_INTERVAL = Math.max(
      Config.getIntProperty(3000, "watt.server.jms.trigger.caching.pollingInterval"), 100);

  /**
   * Constructor
   * @param alias
   * @param trigger
   * @param threadPool
   * @param contextFactory
   * @param consumerIndex
   */
  protected ContinuousConsumer(ConnectionAlias alias, JMSTrigger trigger,
      ControlledConsumerThreadPool threadPool, 
      ConsumerContextFactory contextFactory,
      int consumerIndex)
    throws JMSSubsystemException 
  {
    super(alias, trigger, threadPool, contextFactory);
    
    _consumerIndex = consumerIndex;
    // Pool minimum is 1. The maximum is the throttled thread count for this index, and
    // notifyThrottleChange keeps it in step while running.
    _sessionPool = new ConsumerContextPool(1, _trigger.getTotalThrottledThreads(consumerIndex), this);
  }

  /**
   * Receive messages for the next jms destination of this consumer
   * @throws Exception if failure
   */
  protected void receiveMessages() throws Exception
  {
    // A null allocation is treated as a failure, so the caller sees an exception instead of a
    // silent skip.
    PooledConsumerContext pooledConsumerContext = _sessionPool.allocate();
    if (pooledConsumerContext == null)
    {
      JournalLogger.logDebugPlus(5, 998, 134, "ConcurrentConsumer#receiveMessages: pooledConsumerContext = null.");
      throw new ConsumerContextException("Could not allocate PooledConsumerContext");
    }
    
    // These flags decide the final return at the end: a context is returned here only when nothing
    // was dispatched, or when the subsystem stopped.
    boolean resourceReturned = false;
    boolean msgFound = false;
      
    ConsumerContext consumerContext = pooledConsumerContext.getConsumerContext();
    int destinationIndex;
    MessageConsumer consumer;
    try 
    {
      // Get the next destination index off the shuffled list, and get the
      // corresponding MessageConsumer from the JOIN consumer context
      destinationIndex = consumerContext.getNextIndex();
      // Any failure while selecting the destination or its consumer returns the context idle and is
      // reported as a JMSSubsystemException naming the trigger, with the failure as its cause.
      consumer = pooledConsumerContext.getConsumerContext().getMessageConsumer(destinationIndex);
    } 
    catch (Exception ex) 
    {
      pooledConsumerContext.poolReturn(true);
      throw (JMSSubsystemException) new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR, new String[] {_trigger.getName(),"Error retrieving continuous consumer"}).initCause(ex);
    }
    
    // While suspended nothing is received; msgFound stays false, so the context goes back idle
    // below.
    if (!isSuspended())
    {
      if (_messagingLogger.isLoggable())
        _messagingLogger.logTrace(460, 
                                  _alias.getName(),
                                  _trigger.getName(),
                                  new String[] {String.valueOf(pooledConsumerContext.getID()),
                                                String.valueOf(_sessionPool.available()),
                                                String.valueOf(POLLING_INTERVAL), 
                                                String.valueOf(destinationIndex)});
      try
      {
        Message[] messages;
        
        // Wrap whole operation in single try-catch so that messages and context will always complete cleanly
        
        // Retrieve cached messages from Universal Messaging
        if (_alias.isNirvana() && (_trigger.getPrefetchSize() > 1 || _batchSize > 1))
        {     
          messages = receiveCachedMessagesFromUM((MessageConsumerImpl)consumer, Math.max(_trigger.getPrefetchSize(), _batchSize), pooledConsumerContext);
        }
        // Retrieve Batch of Messages
        else if (_batchSize > 1) 
        {
          messages = receiveBatchOfMessages(consumer, pooledConsumerContext);
        } 
        // Retrieve single Message
        else
        {
          messages = receiveSingleMessage(consumer, pooledConsumerContext);
        }
          
        // Null and empty both mean the poll timed out with nothing to process.
        if (messages != null && messages.length > 0)
          msgFound = true;
        
        if(msgFound)
        {
          // Reset messages to be recovered if unprocessed because of trigger failure
          // Send off message(s) for processing 
          if( isSuspended() && _trigger.getRedeliveryFailureAction() == 1 )
          {
            pooledConsumerContext.getConsumerContext().getSession().recover();
            if (_messagingLogger.isLoggable())
                _messagingLogger.logTrace(465, 
                                          _alias.getName(),
                                          _trigger.getName(),
                                          new String[] {String.valueOf(pooledConsumerContext.getID()),String.valueOf(messages.length)});
            // Nothing was dispatched, so the context goes back idle below.
            msgFound = false;
          }
          else
          {
            // On dispatch the task takes over the context and returns it itself when it finishes,
            // so this method must not return it on this path.
            ContinuousExecutionTask task =
              new ContinuousExecutionTask(_alias, messages, _trigger, _consumerIndex, destinationIndex, pooledConsumerContext, _threadPool, _messagingLogger );
            String threadID = _threadPool.runTarget(task);
            pooledConsumerContext.setThreadID(threadID);
          }
        }
      }
      catch (Throwable t)
      {
        // Returned as idle first, so the error handling below does not keep the context in use.
        pooledConsumerContext.poolReturn(true);
        resourceReturned = true;

        // If system still running, handle the error; errors other than
        // bad sessions and out of memory are rethrown
        if (_state == 0)
        {
          // Bad sessions and out-of-memory errors are handled here and not rethrown. Anything else
          // is wrapped and propagated.
          if (t instanceof javax.jms.IllegalStateException)
            handleIllegalStateException((javax.jms.IllegalStateException) t);
          else if (t instanceof OutOfMemoryError)
            handleOutOfMemoryError((OutOfMemoryError) t, pooledConsumerContext.getConsumerContext());
          else
            throw new Exception(t);
        }
      }
    }
      
    // Return the context if the subsystem is no longer running
    if (_state != 0) 
    {
      pooledConsumerContext.poolReturn(!msgFound);
      resourceReturned = true;
    }
    
    // A poll that found nothing returns the context idle, which starts or advances its inactivity
    // timer.
    if (resourceReturned == false && msgFound == false)
    {
      pooledConsumerContext.poolReturn(true);
    }
  }

  /**
   * Retrieve a batch of messages for the consumer
   */
  private Message[] receiveBatchOfMessages(
      final MessageConsumer consumer,
      final PooledConsumerContext pooledConsumerContext) //Just for debugging
    throws JMSException 
  {
    // Returns null when the first receive times out, otherwise between 1 and _batchSize messages.
    // Batch 5 makes at most 1 full-interval receive plus 4 one-millisecond receives.
    Message[] messages = null;

    // Marks this thread as blocked in receive, so getCurrentThreadCount does not count it. The
    // finally block clears the flag even when receive throws.
    _isWaiting = true;
    try
    {
      Message firstMsg = consumer.receive(POLLING_INTERVAL);
      if( firstMsg == null )
        return messages;
      
      ArrayList<Message> messageList = new ArrayList<Message>();
      messageList.add(firstMsg);
      
      if (_messagingLogger.isLoggable())
        _messagingLogger.logInfoWithoutUUID(474, 
                                        _alias.getName(),
                                        firstMsg.getJMSDestination().toString(),
                                        firstMsg.getJMSMessageID(),
                                        _trigger.getName(),
                                        new String[] {String.valueOf(pooledConsumerContext.getID()),String.valueOf(_consumerIndex)});
      
      // Attempt to retrieve additional messages for the batch
      for( int j=0; j < _batchSize-1; j++ )
      {
        // Use a 1 millisecond timeout to keep the wait for additional messages minimal
        Message batchMsg = consumer.receive(1);
        if( batchMsg == null )
          break;
        
        messageList.add(batchMsg);

        if (_messagingLogger.isLoggable())
          _messagingLogger.logInfoWithoutUUID(475, 
                                              _alias.getName(),
                                              batchMsg.getJMSDestination().toString(),
                                              batchMsg.getJMSMessageID(),
                                              _trigger.getName(),
                                              new String[] {String.valueOf(pooledConsumerContext.getID()),String.valueOf(_consumerIndex)});
      }
      
      // Fill message array with batch 
      messages = new Message[messageList.size()];
      messageList.toArray(messages);
    }
    finally
    {
      _isWaiting = false;
    }
    return messages;
  }
  
  /**
   * Returns a one-element array, or null when the receive times out.
   */
  private Message[] receiveSingleMessage(
      final MessageConsumer consumer,
      final PooledConsumerContext pooledConsumerContext) //Just for debugging
    throws JMSException 
  {
    Message msg = null;

    _isWaiting = true;
    try 
    {
      msg = consumer.receive(POLLING_INTERVAL);
    } 
    finally 
    {
      _isWaiting = false;
    }
         
    if (msg != null) 
    {
        if (_messagingLogger.isLoggable())
          _messagingLogger.logInfoWithoutUUID(462, 
                                          _alias.getName(),
                                          msg.getJMSDestination().toString(),
                                          msg.getJMSMessageID(),
                                          _trigger.getName(),
                                          new String[] {String.valueOf(pooledConsumerContext.getID()),String.valueOf(_consumerIndex)});
                                          
        return new Message[]{msg};
    } 
    else 
    {
        if (_messagingLogger.isLoggable())
          _messagingLogger.logTrace(461,
                                    _alias.getName(),
                                    _trigger.getName(),
                                    new String[] {String.valueOf(pooledConsumerContext.getID()),
                                                  String.valueOf(_sessionPool.available()), 
                                                  String.valueOf(POLLING_INTERVAL),
                                                  String.valueOf(_consumerIndex)});
    }
    
    return null;
  }
  
  /**
   * Retrieve cached messages
   * @param consumer MessageConsumer
   * @param count Number of messages to try and receive
   * @param pooledConsumerContext Consumer context
   * @return Array of messages received
   * @throws JMSException
   */
  @SuppressWarnings("unchecked")
  private Message[] receiveCachedMessagesFromUM(
      final MessageConsumerImpl consumer,
      final int count,
      final PooledConsumerContext pooledConsumerContext) //Just for debugging
    throws JMSException 
  {
    _isWaiting = true;
    Message[] messages = null;

    try 
    {
      @SuppressWarnings("rawtypes")
      List<Message> messageList = (List)consumer.receiveMessages(POLLING_INTERVAL, count);
      if (messageList != null && messageList.size() > 0)
      {        
         messages = new Message[messageList.size()];
         messages = messageList.toArray(messages);
         
         if( _messagingLogger.isLoggable() )
         {
            _messagingLogger.logInfo(463,
                                    _alias.getName(),
                                    _trigger.getName(),
                                    new String[] {String.valueOf(pooledConsumerContext.getID()),
                                                  String.valueOf(messages.length)});
            
            for (Message msg : messages) 
                _messagingLogger.logTraceWithoutUUID(464, 
                                                     _alias.getName(),
                                                     msg.getJMSDestination().toString(),
                                                     msg.getJMSMessageID(), 
                                                     _trigger.getName(),
                                                     new String[] {String.valueOf(pooledConsumerContext.getID()),String.valueOf(_consumerIndex)});
      
            
         }
       } 
       else
       {
           if( _messagingLogger.isLoggable() )
            _messagingLogger.logTrace(461,
                                      _alias.getName(),
                                      _trigger.getName(),
                                      new String[] {String.valueOf(pooledConsumerContext.getID()),
                                                    String.valueOf(_sessionPool.available()), 
                                                    String.valueOf(POLLING_INTERVAL),
                                                    String.valueOf(_consumerIndex)});
       }
    } 
    //Check to see whether method is available on UM Client Library
    catch( NoSuchMethodError e )
    {
      // A client library without receiveMessages falls back to a single receive. The finally block
      // below still clears _isWaiting.
      messages = receiveSingleMessage(consumer, pooledConsumerContext);
      return messages;
    } finally {
      _isWaiting = false;
    }
    
    return messages;
  }
  
  /**
   * Adjust the session pool size to the trigger's current throttle
   */
  protected void notifyThrottleChange()
  {
    // Throttle changes are only applied while the subsystem is running.
    if (_state == 0) 
    {
      int throttledMax = _trigger.getTotalThrottledThreads(_consumerIndex);
      _sessionPool.setMaxSize(throttledMax);
      JournalLogger.logDebugPlus(1, 50, 134, new Object[] { _trigger.getName(), 
                                                            _sessionPool.getMaxSize(), 
                                                            throttledMax });
    }
  }
  
  /**
   * Return the current number of in-use sessions
   */
  protected int getCurrentThreadCount() 
  {
    // -1 signals that the pool has been destroyed.
    if (_sessionPool == null)
      return -1;

    int used = _sessionPool.usedCount();
    // One used context belongs to the polling thread blocked in receive, not to a processing
    // thread: 3 used while waiting reports 2.
    if( used > 0 && _isWaiting)
      return used-1;
    
    return used;
  }
  
  /**
   * Return true if the trigger has any outstanding
   * transactions
   */
  protected boolean hasOutstandingTransactions() 
  {
    // This consumer never reports outstanding transactions.
    return false;
  }
  
  /**
   * Destroy the trigger if all the sessions have been destroyed
   */
  protected synchronized void destroyIfInactive() 
  {
    // Synchronized with destroy. The pool is destroyed only when no context is in use.
    if (_sessionPool != null && _sessionPool.usedCount() < 1) 
      destroy();
  }
  
  /**
   * Destroy the consumer. Release all the destinations
   * and destroy the session
   */
  protected synchronized void destroy() 
  {
    if (_sessionPool != null) 
    {
      _sessionPool.destroy();
      // Null marks the consumer as destroyed; getCurrentThreadCount then returns -1.
      _sessionPool = null;
    }
  }
  
  private void handleIllegalStateException(javax.jms.IllegalStateException ise) 
  {
    JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);

    // Polls up to 10 times at 500 ms intervals, about 5 seconds, while running. Once no context is
    // in use, all pooled contexts are released. Interrupts during the sleep are ignored.
    int waitForSessions = 10;
    JournalLogger.logDebugPlus(5, 998, 134, "Bad session detected. Waiting for inuse sessions to complete.");
    while (_state == 0 && waitForSessions-- > 0) 
    {
      try 
      {
        Thread.sleep(500);
      } 
      catch (Exception ex) 
      { 
        // Ignore
      }

      if (_sessionPool.usedCount() == 0) 
      {
        JournalLogger.logInfo(998, 134, "Session Pool being destroyed and recreated due to bad session(s).");
        _sessionPool.releaseAll();
        break;
      }
    }
  }
}

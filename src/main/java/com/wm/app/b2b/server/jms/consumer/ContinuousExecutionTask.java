package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * JMS Trigger ContinousExecutionTask handles messages delivered by JMS 
 * without having to wait for F/W thread for processing.
 * 
 * Implements two techniques for reducing the I/O through JMS:
 * 
 * <ul>
 * <li>Run receive() in the message trigger thread on a continuous basis (controlled by server config flag)</li>
 * <li>When using Software AG Universal Messaging as the JMS provider, use the horizontal scalability
 * setting of the connection alias.</li>
 * </ul>
 * 
 */
class ContinuousExecutionTask
  extends ExecutionTask
  implements Runnable
{
  /** Reference back to thread pool for thread return */
  protected ControlledConsumerThreadPool _threadPool = null;
  
  /** Contains reference to JMS session, so that it can be used to return thread to pool **/
  private PooledConsumerContext _pooledConsumerContext;
  
  /** The index of the JOIN consumer that the task is executing on behalf of**/
  private int _consumerIndex;
  
  /** Lets us know whether Horizontal Cached call is available on client library **/
  private boolean _hasCachedMethod;
  
  /** Count of messages delivered for processing so far**/
  private int _nextMessageCount = 0;
  
  /** Indicates whether Horizontal Scalability has been used to request a batch of messages **/
  int _outstandingHsRequests;
  
  /** Enables continuous message retrieval on the processing thread **/
  static final boolean ENABLE_CONTINUOUS_RUN = Config.getBooleanProperty(false, "watt.beta.jms.trigger.caching.enableContinuousConsumer");
  
  /** Time in milliseconds for which receive should wait before timing out in continuous consumer mode **/
  static final int POLLING_INTERVAL = Math.max(
      Config.getIntProperty(3000, "watt.server.jms.trigger.caching.pollingInterval"), 100);
  
  /**
   * Create a ExecutionTask for the specified messages
   * @param alias the connection alias
   * @param messages the messages to process
   * @param trigger the JMSTrigger instance
   * @param consumerIndex Consumer index the ExecutionTask was processed by
   * @param destinationIndex Destination the messages came from
   * @param pooledConsumerContext the pooled context holding the session that acknowledges messages
   * @param threadPool the thread pool to notify on completion
   * @param messagingLogger the messaging logger
   */
  public ContinuousExecutionTask(
      ConnectionAlias alias,
      Message[] messages,
      JMSTrigger trigger, 
      int consumerIndex,
      int destinationIndex,
      PooledConsumerContext pooledConsumerContext,
      ControlledConsumerThreadPool threadPool, 
      MessagingLogger messagingLogger) 
  { 
    super(alias, messages, trigger, destinationIndex, pooledConsumerContext.getConsumerContext().getSession(), messagingLogger);
    
    _pooledConsumerContext = pooledConsumerContext;
    _consumerIndex = consumerIndex;
    _threadPool = threadPool;
  }
  
  /**
   * Runnable interface. Process the working list of messages using the
   * specified message processors.
   */
  public void run() 
  {
    try 
    {
      // The initial messages are processed first. After that, horizontal scalability or the
      // continuous flag keep this thread receiving.
      processMessages(_messages);
      
      if (_alias.isHorizontalScalabilityEnabled() || ENABLE_CONTINUOUS_RUN ) 
      {
        MessageConsumer consumer;
        // The consumer used is the one for the same destination index that delivered the initial
        // messages.
        consumer = _pooledConsumerContext.getConsumerContext().getMessageConsumer(_destinationIndex);
        processNext(consumer);
      }
    } 
    finally
    {
      // This always runs: the thread pool is notified, then the context is returned non-idle. It
      // is flagged when HS requests are outstanding, which sorts it last in the pool.
      if (_threadPool != null)
      {
        try
        {
          // A failure here is only logged, so the context below is still returned.
          _threadPool.onComplete();
        }
        catch (Throwable t)
        {
          JournalLogger.logError(999, 134, "ContinuousExecutionTask#run unable to return thread to pool: " + t);
        }
      }
      
      // Return session to pool
      _pooledConsumerContext.poolReturn(false, _outstandingHsRequests>0);
    }
  }

 /**
  *  Continually retrieve next set of messages and call processMessages()
  * @param consumer Message consumer 
  */
  void processNext(MessageConsumer consumer)
  {
    // Assume horizontal scalability supported to start
    _hasCachedMethod = true;
    
    // The loop ends when the trigger's consumer stops, the trigger state leaves 0, a receive times
    // out, or a JMSException is logged.
    List<Message> nextMessageList;
    // Re-use the original thread to process messages until there are no
    // more messages
    while (_trigger.isConsumerStarted() && _trigger.getState() == JMSTrigger.STATE_ENABLED) 
    {
      
      try 
      {
        if (_alias.isHorizontalScalabilityEnabled()) 
        {
          // receiveHsCachedMessages clears _hasCachedMethod, so only the first iteration takes
          // this branch.
          if (_hasCachedMethod) 
          {
            // The cast assumes an HS-enabled alias supplies a MessageConsumerImpl.
            nextMessageList = receiveHsCachedMessages((MessageConsumerImpl) consumer);
          } 
          else 
          {
            nextMessageList = receiveMessage(consumer, POLLING_INTERVAL);
          }
        } 
        else 
        {
          nextMessageList = receiveMessage(consumer, POLLING_INTERVAL);
        }
      } 
      catch (JMSException jmse) 
      {
        JournalLogger.logError(998, 134, "JMS trigger " + _trigger.getAliasName() + " failed continuous message retrieval: " + jmse);
        return;
      }

      if (nextMessageList == null) 
        break;
      
      processMessages(nextMessageList);
    }
  }

  /**
   * Receive a message from the consumer
   * @param consumer
   * @param waitTime
   * @return List of messages
   * @throws JMSException
   */
  private List<Message> receiveMessage(MessageConsumer consumer, long waitTime) throws JMSException 
  {
    // Retrieve the next message for the consumer
    if( _messagingLogger.isLoggable() )
      _messagingLogger.logTrace(466,
                                _alias.getName(),
                                _trigger.getName(),
                                new String[] {String.valueOf(_pooledConsumerContext.getID()),String.valueOf(waitTime),String.valueOf(_destinationIndex)});
  
    Message message;
    // A wait below 1 ms (e.g. 0) uses receiveNoWait instead of a blocking receive.
    if( waitTime < 1 )
    {
      message = consumer.receiveNoWait();
    }
    else
    {
      message = consumer.receive(waitTime);
    }
    
    if (message == null) 
    {
      if(_messagingLogger.isLoggable())
        _messagingLogger.logTrace(469, _alias.getName(),_trigger.getName(), new String[] {String.valueOf(_pooledConsumerContext.getID()),"0",String.valueOf(_consumerIndex),String.valueOf(_nextMessageCount)});
      return null;
    }
    
    // The pre-increment makes the first message received here log as 1.
    _messagingLogger.logInfoWithoutUUID(471, 
                                    _alias.getName(),
                                    message.getJMSDestination().toString(),
                                    message.getJMSMessageID(),
                                    _trigger.getName(),
                                    new String[] {String.valueOf(_pooledConsumerContext.getID()),String.valueOf(_consumerIndex),String.valueOf(++_nextMessageCount)});
                                    
    List<Message> l = new ArrayList<Message>();
    l.add(message);
    
    return l;
  }

  /**
   * Receive cached messages from Horizontal Scalability enabled Universal Messaging server
   * @param consumer Message Consumer
   * @return List of messages
   * @throws JMSException 
   */
  @SuppressWarnings("unchecked")
  private List<Message> receiveHsCachedMessages(MessageConsumerImpl consumer) throws JMSException 
  {
    // Falls back to receiving a single message
    List<Message> nextMessages = null;
    // Reset so the pool return in run does not mark this context as having outstanding requests.
    _outstandingHsRequests     = 0;
    
    if(_messagingLogger.isLoggable())
      _messagingLogger.logTrace(468, 
                                _alias.getName(),
                                _trigger.getName(),
                                new String[] {String.valueOf(_pooledConsumerContext.getID()),String.valueOf(_consumerIndex)});

    _hasCachedMethod = false;
    
    // nextMessages is still null here, so a single blocking receive is always made. Returns a
    // one-element list, or null on timeout.
    if( nextMessages == null || nextMessages.size() < 1 )
    {
      Message m = consumer.receive(POLLING_INTERVAL);
      if( m != null )
      {
        nextMessages = new ArrayList<Message>();
        nextMessages.add(m);
      }
    }
    
    return nextMessages;
  }

  /**
   * Process messages through their corresponding IData message processors.
   * 
   * @param messageList List of messages to process
   */
  private void processMessages(List<Message> messageList) 
  {
    // Null means the receive timed out. Each message is then processed on its own.
    if (messageList == null)
      return;
    
    // Process each message individually
    for(Message m : messageList)
    {
      super.processMessages(new Message[] {m });
    }
  }

  /**
   * Process batched messages through their corresponding IData message processors.
   * 
   * @param messages List of messages to process
   */
  public void processMessages(Message[] messages) 
  {
    if (messages == null)
      return;
    
    // Only a batch size above 1 passes the whole array. Otherwise messages go one at a time, which
    // also splits multi-message UM prefetch results when batch size is 1.
    if( _trigger.getBatchSize() > 1 )
    {
      super.processMessages(messages);
    }
    else
    {
      for(Message m : messages)
      {
        super.processMessages(new Message[] {m });
      }
    }
  }
  
}

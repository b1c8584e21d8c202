package com.wm.app.b2b.server.jms.consumer;

import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * A JMS session and one message consumer on it for each destination of the trigger. Used by one
 * thread at a time.
 */
class ConsumerContext
{
  private final Session _session;
  private final MessageConsumer[] _consumers;

  /** Destination indexes in the order they are polled; shuffled again at the start of each round */
  private final List<Integer> _order = new ArrayList<Integer>();
  private int _next = 0;

  ConsumerContext(Session session, MessageConsumer[] consumers)
  {
    _session = session;
    _consumers = consumers;
    for (int i = 0; i < consumers.length; i++)
      _order.add(i);
  }

  /**
   * The next destination index of the shuffled list. Fails when the context has no consumer.
   */
  int getNextIndex()
  {
    if (_next == 0)
      Collections.shuffle(_order);
    int index = _order.get(_next);
    _next = (_next + 1) % _order.size();
    return index;
  }

  MessageConsumer getMessageConsumer(int index)
  {
    return _consumers[index];
  }

  int getMessageConsumerCount()
  {
    return _consumers.length;
  }

  Session getSession()
  {
    return _session;
  }

  void setIdle(boolean idle)
  {
  }

  /**
   * Close the session and with it its consumers. Unacknowledged messages go back to the provider.
   */
  void destroy()
  {
    try
    {
      _session.close();
    }
    catch (JMSException e)
    {
      JournalLogger.logDebugPlus(5, 998, 134, "ConsumerContext#destroy: " + e);
    }
  }
}

package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Creates the consumer contexts of a trigger: a client-acknowledge session on the alias's
 * connection and a consumer on each of the trigger's queues.
 */
class ConsumerContextFactory
{
  private final ConnectionAlias _alias;
  private final JMSTrigger _trigger;

  ConsumerContextFactory(ConnectionAlias alias, JMSTrigger trigger)
  {
    _alias = alias;
    _trigger = trigger;
  }

  ConsumerContext createConsumerContext() throws JMSSubsystemException
  {
    Session session = null;
    try
    {
      session = _alias.getConnection().createSession(false, Session.CLIENT_ACKNOWLEDGE);
      String[] destinations = _trigger.getDestinations();
      MessageConsumer[] consumers = new MessageConsumer[destinations.length];
      // Both the cached receive and horizontal scalability cast the consumers to the client's class.
      boolean wrap = _alias.isNirvana() || _alias.isHorizontalScalabilityEnabled();
      for (int i = 0; i < destinations.length; i++)
      {
        MessageConsumer consumer = session.createConsumer(session.createQueue(destinations[i]));
        consumers[i] = wrap ? new MessageConsumerImpl(consumer) : consumer;
      }
      return new ConsumerContext(session, consumers);
    }
    catch (JMSException e)
    {
      if (session != null)
        new ConsumerContext(session, new MessageConsumer[0]).destroy();
      throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR, new String[] {_trigger.getName(), "could not create its consumers on alias " + _alias.getName() + ": " + e});
    }
  }
}

package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Runs the trigger's service for received messages and acknowledges them.
 */
class ExecutionTask
{
  protected ConnectionAlias _alias;
  protected Message[] _messages;
  protected JMSTrigger _trigger;
  protected int _destinationIndex;
  protected MessagingLogger _messagingLogger;

  /**
   * The session the messages came from acknowledges them through the messages themselves.
   */
  ExecutionTask(ConnectionAlias alias, Message[] messages, JMSTrigger trigger, int destinationIndex,
      Session session, MessagingLogger messagingLogger)
  {
    _alias = alias;
    _messages = messages;
    _trigger = trigger;
    _destinationIndex = destinationIndex;
    _messagingLogger = messagingLogger;
  }

  /**
   * With a batch size above 1 the service gets all messages in one call as the document list
   * JMSMessage, otherwise one call per message with the document JMSMessage. A failing service is
   * logged. The messages are then acknowledged, which in client-acknowledge mode acknowledges
   * everything the session has delivered so far.
   */
  public void processMessages(Message[] messages)
  {
    if (_trigger.getBatchSize() > 1)
      invoke(messages, true);
    else
      for (Message m : messages)
        invoke(new Message[] {m}, false);
    try
    {
      messages[messages.length - 1].acknowledge();
    }
    catch (JMSException e)
    {
      JournalLogger.logError(999, 134, "JMS trigger " + _trigger.getName() + " could not acknowledge its messages: " + e);
    }
  }

  private void invoke(Message[] messages, boolean asList)
  {
    try
    {
      Values[] docs = new Values[messages.length];
      for (int i = 0; i < messages.length; i++)
        docs[i] = toData(messages[i]);
      Values pipeline = new Values();
      pipeline.put("JMSMessage", asList ? docs : docs[0]);
      Service.doInvoke(NSName.create(_trigger.getServiceName()), pipeline);
    }
    catch (Exception e)
    {
      JournalLogger.logError(999, 134, "JMS trigger " + _trigger.getName() + " service " + _trigger.getServiceName() + " failed: " + e);
    }
  }

  /**
   * The message as a document: header (the JMS header fields), properties and body (string, bytes,
   * object or data, after the message type).
   */
  static Values toData(Message m) throws JMSException
  {
    Values header = new Values(new Object[][] {
      {"JMSMessageID", m.getJMSMessageID()},
      {"JMSDestination", String.valueOf(m.getJMSDestination())},
      {"JMSCorrelationID", m.getJMSCorrelationID()},
      {"JMSType", m.getJMSType()},
      {"JMSTimestamp", m.getJMSTimestamp()},
      {"JMSPriority", m.getJMSPriority()},
      {"JMSRedelivered", m.getJMSRedelivered()}});
    Values properties = new Values();
    for (Enumeration<?> e = m.getPropertyNames(); e.hasMoreElements();)
    {
      String name = (String) e.nextElement();
      properties.put(name, m.getObjectProperty(name));
    }
    Values body = new Values();
    if (m instanceof TextMessage)
      body.put("string", ((TextMessage) m).getText());
    else if (m instanceof BytesMessage)
    {
      byte[] bytes = new byte[(int) ((BytesMessage) m).getBodyLength()];
      ((BytesMessage) m).readBytes(bytes);
      body.put("bytes", bytes);
    }
    else if (m instanceof ObjectMessage)
      body.put("object", ((ObjectMessage) m).getObject());
    else if (m instanceof MapMessage)
    {
      Values data = new Values();
      for (Enumeration<?> e = ((MapMessage) m).getMapNames(); e.hasMoreElements();)
      {
        String name = (String) e.nextElement();
        data.put(name, ((MapMessage) m).getObject(name));
      }
      body.put("data", data);
    }
    return new Values(new Object[][] {{"header", header}, {"properties", properties}, {"body", body}});
  }
}

// Stand-in for the messaging client's MessageConsumerImpl: wraps a JMS consumer and adds a multi-message receive.
package com.pcbsys.nirvana.nJMS;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class MessageConsumerImpl implements MessageConsumer {
	private final MessageConsumer consumer;

	public MessageConsumerImpl(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	/** Waits up to timeout for the first message, then takes up to max messages in all that are already there; empty on timeout. */
	public List<Message> receiveMessages(long timeout, int max) throws JMSException {
		List<Message> messages = new ArrayList<>();
		for (Message m = consumer.receive(timeout); m != null; m = messages.size() < max ? consumer.receiveNoWait() : null)
			messages.add(m);
		return messages;
	}

	public String getMessageSelector() throws JMSException {
		return consumer.getMessageSelector();
	}

	public MessageListener getMessageListener() throws JMSException {
		return consumer.getMessageListener();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		consumer.setMessageListener(listener);
	}

	public Message receive() throws JMSException {
		return consumer.receive();
	}

	public Message receive(long timeout) throws JMSException {
		return consumer.receive(timeout);
	}

	public Message receiveNoWait() throws JMSException {
		return consumer.receiveNoWait();
	}

	public void close() throws JMSException {
		consumer.close();
	}
}

package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jms.resources.JMSBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A failure of the JMS subsystem; its message is the text of a JMSBundle key formatted with the
 * given arguments.
 */
public class JMSSubsystemException extends Exception
{
  private static final long serialVersionUID = 1L;

  public JMSSubsystemException(String bundleKey, String[] args)
  {
    super(MessageFormat.format(ResourceBundle.getBundle(JMSBundle.class.getName()).getString(bundleKey), (Object[]) args));
  }
}

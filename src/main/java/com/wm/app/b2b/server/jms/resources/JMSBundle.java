package com.wm.app.b2b.server.jms.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the JMS subsystem, by key. Arguments are MessageFormat placeholders.
 */
public class JMSBundle extends ListResourceBundle
{
  /** {0} the trigger name, {1} what failed */
  public static final String JMS_TRIGGER_UNEXPECTED_ERROR = "JMS_TRIGGER_UNEXPECTED_ERROR";

  @Override
  protected Object[][] getContents()
  {
    return new Object[][] {
      {JMS_TRIGGER_UNEXPECTED_ERROR, "Unexpected error in JMS trigger {0}: {1}"}
    };
  }
}

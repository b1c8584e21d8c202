package com.wm.app.b2b.server.jms.consumer;

/**
 * No consumer context could be had from the pool.
 */
class ConsumerContextException extends Exception
{
  private static final long serialVersionUID = 1L;

  ConsumerContextException(String msg)
  {
    super(msg);
  }
}

package com.wm.app.b2b.server.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * A JMS connection alias: a named connection to a JMS provider, opened on first use and shared by
 * the triggers that use the alias.
 */
public class ConnectionAlias
{
  private final String _name;
  private final ConnectionFactory _factory;
  private final boolean _nirvana;
  private final boolean _horizontalScalability;
  private Connection _connection;

  /**
   * @param nirvana true when the provider is reached through the platform's own messaging client
   * @param horizontalScalability true when the alias spreads work over several servers
   */
  public ConnectionAlias(String name, ConnectionFactory factory, boolean nirvana, boolean horizontalScalability)
  {
    _name = name;
    _factory = factory;
    _nirvana = nirvana;
    _horizontalScalability = horizontalScalability;
  }

  public String getName()
  {
    return _name;
  }

  public boolean isNirvana()
  {
    return _nirvana;
  }

  public boolean isHorizontalScalabilityEnabled()
  {
    return _horizontalScalability;
  }

  /**
   * The alias's started connection, created on the first call. Once the alias is closed the closed
   * connection is returned, so every session it is asked for fails.
   */
  public synchronized Connection getConnection() throws JMSException
  {
    if (_connection == null)
    {
      _connection = _factory.createConnection();
      _connection.start();
    }
    return _connection;
  }

  /**
   * Close the connection and every session opened on it.
   */
  public synchronized void close() throws JMSException
  {
    if (_connection != null)
      _connection.close();
  }
}

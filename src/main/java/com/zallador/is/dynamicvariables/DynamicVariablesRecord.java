package com.zallador.is.dynamicvariables;

import java.util.Properties;

/** The properties given for one alias (one record of a config file). */
public class DynamicVariablesRecord
{
	private final String alias;
	private final Properties properties;

	public DynamicVariablesRecord(String alias, Properties properties)
	{
		this.alias = alias;
		this.properties = properties;
	}

	public String getAlias()
	{
		return alias;
	}

	public Properties getProperties()
	{
		return properties;
	}
}

package com.zallador.is.dynamicvariables;

/** A property value with its references resolved and decrypted. */
public class DynamicVariable
{
	private final String value;

	public DynamicVariable(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}

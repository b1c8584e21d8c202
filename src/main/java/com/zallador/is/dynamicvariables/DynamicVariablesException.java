/*
 * Checked exception for the dynamic variables code, built from a message or a cause.
 */
package com.zallador.is.dynamicvariables;

public class DynamicVariablesException extends Exception
{
	public DynamicVariablesException(String message)
	{
		super(message);
	}

	public DynamicVariablesException(Throwable cause)
	{
		// A cause without a message gives its toString instead.
		super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}
}

package com.zallador.is.dynamicvariables;

import java.util.Properties;

/**
 * Applies the properties of one type (the part of the key before the first dot) to the server's
 * configuration.
 */
public interface DynamicVariablesProcessor
{
	/** The type prefix of the keys this processor takes. */
	String getType();

	/** Applies the keys of this type, with "type." stripped. */
	void process(Properties properties) throws DynamicVariablesException;

	/** The part of a new password handle between "wm.is.admin" and the handle's own parts. */
	String getPasswordHandleInfix();

	/** The current settings as keys this processor takes, where it can give them. */
	Properties getTemplateProperties();
}

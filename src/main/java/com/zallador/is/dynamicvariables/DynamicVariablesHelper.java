package com.zallador.is.dynamicvariables;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicVariablesHelper
{
	/** A template field with this value is filled from the same-named property, which must be given. */
	public static final String REQUIRED = "[required]";

	/** ${env:NAME} is an environment variable, ${jvm:name} a JVM system property. */
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{(env|jvm):([^}]+)\\}"); //$NON-NLS-1$

	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("dynamicvariables.messages"); //$NON-NLS-1$

	/**
	 * Groups "alias.field" keys by alias, split at the last dot: field names hold no dot, aliases
	 * (host names, package names) may. Keys without an alias or a field are logged and skipped.
	 */
	public static Map<String, Properties> groupProperties(Properties properties)
	{
		Map<String, Properties> groups = new TreeMap<String, Properties>();
		for (String key : properties.stringPropertyNames())
		{
			int dot = key.lastIndexOf('.');
			if (dot <= 0 || dot == key.length() - 1)
			{
				DynamicVariablesLogger.logError(3, key);
				continue;
			}
			groups.computeIfAbsent(key.substring(0, dot), a -> new Properties())
					.setProperty(key.substring(dot + 1), properties.getProperty(key));
		}
		return groups;
	}

	public static String getMessage(int id, Object[] args)
	{
		try
		{
			return MessageFormat.format(MESSAGES.getString(Integer.toString(id)), args);
		}
		catch (MissingResourceException e)
		{
			return "message " + id + " " + Arrays.toString(args); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A copy of the template's fields where each REQUIRED field takes the same-named property.
	 */
	public static IData substituteRequiredValues(IData template, Properties properties) throws DynamicVariablesException
	{
		Values result = new Values();
		IDataCursor c = template.getCursor();
		for (boolean ok = c.first(); ok; ok = c.next())
		{
			Object value = c.getValue();
			if (REQUIRED.equals(value))
			{
				value = properties.getProperty(c.getKey());
				if (value == null)
					throw new DynamicVariablesException(getMessage(4, new Object[] {c.getKey()}));
			}
			result.put(c.getKey(), value);
		}
		c.destroy();
		return result;
	}

	/** Replaces every ${env:NAME} and ${jvm:name} in value; one that is not set is an error. */
	public static String replaceDynamicVariable(String value) throws DynamicVariablesException
	{
		if (value == null)
			return null;
		Matcher m = REFERENCE.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find())
		{
			String v = m.group(1).equals("env") ? System.getenv(m.group(2)) : System.getProperty(m.group(2)); //$NON-NLS-1$
			if (v == null)
				throw new DynamicVariablesException(getMessage(1, new Object[] {m.group()}));
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * newValue in the type of orgValue, or null. The coders keep every scalar as a string, so only a
	 * string or empty field takes a value; records, lists and objects take none.
	 */
	public static Object checkDynamicVariablesType(String newValue, Object orgValue)
	{
		return orgValue == null || orgValue instanceof String ? newValue : null;
	}
}

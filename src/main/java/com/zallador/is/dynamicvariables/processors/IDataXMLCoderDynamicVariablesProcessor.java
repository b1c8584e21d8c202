/*
 * Binds the merge engine's document read and write hooks to IDataXMLCoder, so subclasses supply
 * only their type, fields and templates.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Processors whose config files are written with IDataXMLCoder. */
public abstract class IDataXMLCoderDynamicVariablesProcessor extends IDataXMLDynamicVariablesProcessor
{
	@Override
	protected IData decode(InputStream in) throws IOException
	{
		return new IDataXMLCoder().decode(in);
	}

	@Override
	protected void save(IData data, File file) throws DynamicVariablesException
	{
		try
		{
			new IDataXMLCoder().writeToFile(file, data);
		}
		catch (IOException e)
		{
			// Wrapping keeps the engine's own checked exception, with the IOException's message as
			// its text.
			throw new DynamicVariablesException(e);
		}
	}

	protected IData getIDataTemplate(String templateFileName) throws DynamicVariablesException
	{
		// The template is read from the class path folder readTemplate uses; a missing one raises
		// message 9.
		return readTemplate(templateFileName);
	}
}

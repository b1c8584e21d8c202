package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Processors whose config files are written with XMLCoder; documents are Values. */
public abstract class XMLCoderDynamicVariablesProcessor extends IDataXMLDynamicVariablesProcessor
{
	private boolean useOIDs;

	/** Object ids for the following reads and writes: an object met twice stays one object. */
	protected void setUseOIDs(boolean useOIDs)
	{
		this.useOIDs = useOIDs;
	}

	@Override
	protected IData decode(InputStream in) throws Exception
	{
		return new XMLCoder(useOIDs).decode(in);
	}

	@Override
	protected void save(IData data, File file) throws DynamicVariablesException
	{
		try
		{
			new XMLCoder(useOIDs).writeToFile(file, Values.use(data));
		}
		catch (IOException e)
		{
			throw new DynamicVariablesException(e);
		}
	}

	/** A template read as Values. */
	protected IData getXMLDataTemplate(String templateFileName) throws DynamicVariablesException
	{
		return readTemplate(templateFileName);
	}
}

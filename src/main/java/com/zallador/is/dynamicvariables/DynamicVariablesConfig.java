package com.zallador.is.dynamicvariables;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** A config file, how its records are found, and the records to apply to it. */
public class DynamicVariablesConfig
{
	private final File configFile;
	private boolean array;
	private String arrayKey;
	private String recordKey;
	private String templateFileName;
	private String passwordHandleKey;
	private final Map<String, DynamicVariablesRecord> records = new LinkedHashMap<String, DynamicVariablesRecord>();

	public DynamicVariablesConfig(File configFile)
	{
		this.configFile = configFile;
	}

	public File getConfigFile()
	{
		return configFile;
	}

	/** Records are the entries of the record list under the array key (else: under their alias at the root). */
	public void setArray(boolean array)
	{
		this.array = array;
	}

	public boolean isArray()
	{
		return array;
	}

	public void setArrayKey(String arrayKey)
	{
		this.arrayKey = arrayKey;
	}

	public String getArrayKey()
	{
		return arrayKey;
	}

	/** The field that holds a record's alias. */
	public void setRecordKey(String recordKey)
	{
		this.recordKey = recordKey;
	}

	public String getRecordKey()
	{
		return recordKey;
	}

	public void setTemplateFileName(String templateFileName)
	{
		this.templateFileName = templateFileName;
	}

	public String getTemplateFileName()
	{
		return templateFileName;
	}

	/** The record field that holds the password handle; null when passwords are not stored. */
	public void setPasswordHandleKey(String passwordHandleKey)
	{
		this.passwordHandleKey = passwordHandleKey;
	}

	public String getPasswordHandleKey()
	{
		return passwordHandleKey;
	}

	public void addDynamicVariablesRecord(DynamicVariablesRecord record)
	{
		records.put(record.getAlias(), record);
	}

	public Map<String, DynamicVariablesRecord> getDynamicVariablesRecords()
	{
		return records;
	}

	public DynamicVariablesRecord getDynamicVariablesRecord(String alias)
	{
		return records.get(alias);
	}
}

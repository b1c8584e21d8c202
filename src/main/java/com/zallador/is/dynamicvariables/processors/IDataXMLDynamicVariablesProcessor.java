package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesEncryptor;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.dynamicvariables.DynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The merge engine: applies the records of a DynamicVariablesConfig to the document of its config
 * file. Existing records (found by their alias) take the properties for their fields; new records
 * are made from the processor's template. Password properties go to the password store under the
 * handle the record holds.
 */
public abstract class IDataXMLDynamicVariablesProcessor implements DynamicVariablesProcessor
{
	/** Where the templates lie on the class path. */
	private static final String TEMPLATES = "/dynamicvariables/"; //$NON-NLS-1$
	private static final String HANDLE_PREFIX = "wm.is.admin"; //$NON-NLS-1$

	protected DynamicVariablesEncryptor dynamicVariablesEncryptor = DynamicVariablesEncryptor.instance();

	/** Reads a document in this processor's coder form. */
	protected abstract IData decode(InputStream in) throws Exception;

	protected abstract void save(IData data, File file) throws DynamicVariablesException;

	public String getPasswordHandleInfix()
	{
		return "." + getType() + "."; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Properties getTemplateProperties()
	{
		return new Properties();
	}

	protected DynamicVariable processVariable(String value) throws DynamicVariablesException
	{
		return new DynamicVariable(dynamicVariablesEncryptor.resolve(value));
	}

	protected String getNewPasswordHandle(String[] parts)
	{
		return HANDLE_PREFIX + getPasswordHandleInfix() + String.join(".", parts); //$NON-NLS-1$
	}

	/** Password property name to the record field holding its handle; never copied into a record. */
	protected Properties getPasswordFields()
	{
		return new Properties();
	}

	/** Sets a new handle in the field passwordHandleKey, when the record has that field. */
	protected void setPasswordHandle(IData templateData, String key, String passwordHandleKey, Properties properties)
			throws DynamicVariablesException
	{
		IDataCursor c = templateData.getCursor();
		if (c.first(passwordHandleKey))
			c.setValue(getNewPasswordHandle(new String[] {key}));
		c.destroy();
	}

	/** The alias a record's key field stands for. */
	protected String transformKey(String passedKey)
	{
		return passedKey;
	}

	protected void checkAndRecreateFile(File cfgFile) throws DynamicVariablesException
	{
		if (!cfgFile.exists())
		{
			cfgFile.getAbsoluteFile().getParentFile().mkdirs();
			createEmptyConfig(cfgFile);
		}
	}

	protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException
	{
		save(IDataFactory.create(), cfgFile);
	}

	IData read(File file) throws DynamicVariablesException
	{
		try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			return decode(in);
		}
		catch (Exception e)
		{
			throw new DynamicVariablesException(file.getName() + ": " + e.getMessage()); //$NON-NLS-1$
		}
	}

	IData readTemplate(String templateFileName) throws DynamicVariablesException
	{
		try (InputStream in = IDataXMLDynamicVariablesProcessor.class.getResourceAsStream(TEMPLATES + templateFileName))
		{
			if (in == null)
				throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(9, new Object[] {templateFileName}));
			return decode(in);
		}
		catch (DynamicVariablesException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DynamicVariablesException(templateFileName + ": " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/** A new copy of the template's record: the first of its record list, or the whole template. */
	protected IData getTemplateRecordData(DynamicVariablesConfig config) throws DynamicVariablesException
	{
		IData template = readTemplate(config.getTemplateFileName());
		if (config.getArrayKey() == null)
			return template;
		IData[] list = records(template, config.getArrayKey());
		if (list.length == 0)
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(12, new Object[]
					{config.getTemplateFileName(), config.getArrayKey()}));
		return list[0];
	}

	protected void processIDataXML(DynamicVariablesConfig config) throws DynamicVariablesException
	{
		File file = config.getConfigFile();
		IData data = read(file);
		if (processIDataXML(data, config))
			save(data, file);
	}

	/** Applies every record of config to data; true when data changed. */
	protected boolean processIDataXML(IData data, DynamicVariablesConfig config) throws DynamicVariablesException
	{
		boolean modified = false;
		String fileName = config.getConfigFile().getName();
		for (DynamicVariablesRecord record : config.getDynamicVariablesRecords().values())
		{
			String alias = record.getAlias();
			Properties properties = record.getProperties();
			IData rec = findRecord(data, config, alias);
			if (rec != null)
			{
				modified |= processVariables(rec, properties, fileName);
			}
			else
			{
				rec = newRecord(config, alias, properties);
				if (rec == null)
					continue;
				IDataCursor c = data.getCursor();
				if (config.isArray())
				{
					IData[] list = records(data, config.getArrayKey());
					list = Arrays.copyOf(list, list.length + 1, IData[].class);
					list[list.length - 1] = rec;
					IDataUtil.put(c, config.getArrayKey(), list);
				}
				else
				{
					IDataUtil.put(c, alias, rec);
				}
				c.destroy();
				modified = true;
			}
			modified |= storePasswords(rec, alias, properties, config);
		}
		return modified;
	}

	private static IData[] records(IData data, String arrayKey)
	{
		Object list = Values.use(data).get(arrayKey);
		return list instanceof IData[] ? (IData[]) list : new IData[0];
	}

	/** In array mode the entry whose transformed key field is alias, else the record under alias. */
	private IData findRecord(IData data, DynamicVariablesConfig config, String alias)
	{
		if (!config.isArray())
		{
			Object rec = Values.use(data).get(alias);
			return rec instanceof IData ? (IData) rec : null;
		}
		for (IData entry : records(data, config.getArrayKey()))
		{
			Object key = Values.use(entry).get(config.getRecordKey());
			if (key instanceof String && transformKey((String) key).equals(alias))
				return entry;
		}
		return null;
	}

	/**
	 * The template's record with its required fields (from the resolved properties), handle and the
	 * given fields filled in. The key field takes the alias when it is not given and the alias is
	 * the key as it stands (transformKey gives it back); when it takes neither, the record is not
	 * made (null) and the missing required value is logged.
	 */
	private IData newRecord(DynamicVariablesConfig config, String alias, Properties properties) throws DynamicVariablesException
	{
		String fileName = config.getConfigFile().getName();
		IData template = getTemplateRecordData(config);
		Properties passwordFields = getPasswordFields();
		Properties values = new Properties();
		for (String name : properties.stringPropertyNames())
			if (!passwordFields.containsKey(name)
					&& DynamicVariablesHelper.REQUIRED.equals(Values.use(template).get(name)))
				values.setProperty(name, processVariable(properties.getProperty(name)).getValue());
		String key = config.getRecordKey();
		if (key != null && values.getProperty(key) == null)
		{
			if (!alias.equals(transformKey(alias)))
			{
				DynamicVariablesLogger.logError(14, new Object[] {fileName, alias,
						DynamicVariablesHelper.getMessage(4, new Object[] {key})});
				return null;
			}
			values.setProperty(key, alias);
		}
		IData rec = DynamicVariablesHelper.substituteRequiredValues(template, values);
		if (config.getPasswordHandleKey() != null)
			setPasswordHandle(rec, alias, config.getPasswordHandleKey(), properties);
		processVariables(rec, properties, fileName);
		return rec;
	}

	/**
	 * Stores each given password under the handle in its field; a record without a handle gets a
	 * new one first (then it counts as modified).
	 */
	private boolean storePasswords(IData rec, String alias, Properties properties, DynamicVariablesConfig config)
			throws DynamicVariablesException
	{
		boolean modified = false;
		Properties fields = getPasswordFields();
		for (String name : fields.stringPropertyNames())
		{
			if (config.getPasswordHandleKey() == null || properties.getProperty(name) == null)
				continue;
			String field = fields.getProperty(name);
			Object handle = Values.use(rec).get(field);
			if (handle == null || "".equals(handle)) //$NON-NLS-1$
			{
				setPasswordHandle(rec, alias, field, properties);
				handle = Values.use(rec).get(field);
				modified = true;
			}
			try
			{
				dynamicVariablesEncryptor.updatePasswordInPassMan((String) handle, properties.getProperty(name));
			}
			catch (IOException e)
			{
				throw new DynamicVariablesException(e);
			}
		}
		return modified;
	}

	/**
	 * Sets each field of data that a property names (password properties aside) to the resolved
	 * value; a property naming no field is logged and skipped. True when a value changed.
	 */
	protected boolean processVariables(IData data, Properties dynamicProperties, String fileName) throws DynamicVariablesException
	{
		boolean changed = false;
		Properties passwordFields = getPasswordFields();
		IDataCursor c = data.getCursor();
		for (String key : new TreeSet<String>(dynamicProperties.stringPropertyNames()))
		{
			if (passwordFields.containsKey(key))
				continue;
			if (!c.first(key))
			{
				DynamicVariablesLogger.log(8, 3, new Object[] {fileName, key});
				continue;
			}
			Object oldValue = c.getValue();
			Object newValue = DynamicVariablesHelper.checkDynamicVariablesType(processVariable(dynamicProperties.getProperty(key)).getValue(), oldValue);
			if (newValue != null && !newValue.equals(oldValue))
			{
				c.setValue(newValue);
				changed = true;
				DynamicVariablesLogger.log(7, 3, new Object[] {fileName, oldValue, newValue, key});
			}
		}
		c.destroy();
		return changed;
	}
}

/*
 * Merges "messaging" properties into messaging.cnf, whose Configuration array holds one record per
 * alias, keyed by aliasName. process substitutes dynamic variables in every property value and
 * loads the file with IDataXMLCoder. It then updates each matching record in place, or appends a
 * new one built from a UM or Broker template, and saves the root. Passwords are stored through
 * setPassword in the password store, under a per-alias UM handle or the Broker handle; the record
 * keeps only that handle or a mask. getTemplateProperties reads the same file back into property
 * form.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesEncryptor;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class MessagingDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor
{
	private static final String MESSAGING_CONFIG_FILE = "messaging.cnf";
	private static final String  PASSWORD_KEY        = "password";
	private static final String  ARRAY_KEY           = "Configuration";
	private static final String  RECORD_KEY          = "aliasName";
	private static final String  TYPE_KEY            = "type";
	private static final String  USER_KEY            = "user";
	private static final String  URL_KEY             = "url";
	private static final String  BROKER_PSW_KEY      = "brokerPassword";
	private static final String  BROKER_USER_KEY      = "brokerUser";
	private static final String  BROKER_PSW_HANDLE_KEY= "handle";
	private static final String  UM_PSW_KEY          = "umPassword";
	private static final String  UM_USER_KEY         = "umUser";
	private static final String  UM_REALM_KEY        = "um_rname";
	private static final String  LOCAL_UM_HANDLE_INFIX = ".WmMessagingAlias.";
	private static final String  DEFAULT_BROKER_PSW_HANDLE = "wm.is.admin.brokerTransport.client.default";
	private static final String  UM_TYPE             = "UM";
	private static final String  BROKER_TYPE         = "BROKER";
	private static final String  DES_TYPE            = "DES";
	private static final String  LOCAL_TYPE          = "LOCAL";
	public String getType()
	{
		return "messaging";
	}

	/**
	 * Processes the "messaging" properties.
	 *  
	 *  If the same alias is in the messaging.cnf update otherwise append to array
	 */
	public void process(Properties p) throws DynamicVariablesException
	{

		// Values are resolved once here, so the update and create paths below work with final
		// values rather than variables.
		Map<String, Properties> messagingProperties = DynamicVariablesHelper.groupProperties(p);
		for (Properties aliasProps : messagingProperties.values())
			for (String key : aliasProps.stringPropertyNames())
				aliasProps.setProperty(key, processVariable(aliasProps.getProperty(key)).getValue());
		Set<String>  aliasNames = messagingProperties.keySet();
		File config = new File(Server.getConfDir(), MESSAGING_CONFIG_FILE);	
		// The file is restored if needed before it is read; a file that cannot be parsed makes the
		// load below throw.
		checkAndRecreateFile(config);
		
		IData root = loadMessagingConfig(config);
		IDataCursor cursor = root.getCursor();
		IData[] aliases = null;
		// aliases stays null when the file has no Configuration array; both the lookup and the
		// create path accept null.
		if ( cursor.first(ARRAY_KEY) )
			aliases = (IData[]) cursor.getValue();

		
		Iterator<String> it = aliasNames.iterator();
		while (it.hasNext())
		{
			String alias = it.next();
			IData data = findMessagingAlias(aliases, alias);
			if (data != null)
			{
				// An existing record is edited in place, so the loaded array needs no change for
				// it.
				updateExistingAlias(data, messagingProperties, alias);
			}
			else
			{
				// createNewAlias returns a new, longer array, which is kept so that later aliases
				// in this loop, and the Broker singleton check, see records added earlier.
				Properties aliasProps = messagingProperties.get(alias);
				//new alias
				aliases = createNewAlias(aliases, alias, aliasProps, config);
			}
		}
		// The array is written back, and added when the root has none yet (a new file).
		if ( cursor.first(ARRAY_KEY) )
			cursor.setValue(aliases);
		else
			cursor.insertAfter(ARRAY_KEY, aliases);
		// The cursor is released before the root is written back to the same file.
		cursor.destroy();
		save(root, config);

	}

	/**
	 * Updates an existing alias with the given properties.
	 */
	private void updateExistingAlias(IData data,Map<String, Properties> messagingProperties, String alias) throws DynamicVariablesException
	{
		IDataCursor msgingCursor = null;
		// A record without a type field counts as having the empty type, so only the generic copy
		// below applies to it.
		String type = "";
		msgingCursor = data.getCursor();	
		if (msgingCursor.first(TYPE_KEY))
		{
			type = (String)msgingCursor.getValue();
		}
		Properties aliasProps = messagingProperties.get(alias);
		
		Set<Object> keys = aliasProps.keySet();
		for (Object k : keys)
		{
			String key = (String)k;

			if ( type.equals(BROKER_TYPE))		
			{
				if (key.equals(PASSWORD_KEY))
				{
					// The Broker password is stored under the handle from the record's handle
					// field, or under the default Broker handle; no record field is set.
					if (msgingCursor.first(BROKER_PSW_KEY))
					{
						String handle = getBrokerHandle(msgingCursor);
						setPassword(handle, aliasProps.getProperty(key));
					}
					continue;
				}
				else
				if (key.equals(USER_KEY))
				{
					// A Broker "user" goes to brokerUser; if the record has no such field, the
					// value is dropped without an error.
					if ( msgingCursor.first(BROKER_USER_KEY) )
					{
						String user = aliasProps.getProperty(key);
						msgingCursor.setValue(user);
					}
					continue;
				}
			}
			if ( type.equals(UM_TYPE))
			{
				if (key.equals(PASSWORD_KEY))
				{
					if ( msgingCursor.first(UM_PSW_KEY) )
					{
						// UM passwords are stored under a handle built from the alias name, not
						// one read from the record.
						String handle = getUMPasswordHandle(alias);
						setPassword(handle, aliasProps.getProperty(key));
					}
					continue;
				}
				else
				if (key.equals(USER_KEY))
				{
					if ( msgingCursor.first(UM_USER_KEY) )
					{
						String user = aliasProps.getProperty(key);
						msgingCursor.setValue(user);
					}
					continue;
				}
				else
				if (key.equals(URL_KEY))
				{
					// The UM url branch has no continue, so "url" is also copied to a field named
					// "url" below, or logged as missing.
					if ( msgingCursor.first(UM_REALM_KEY) )
					{
						String url = aliasProps.getProperty(key);
						msgingCursor.setValue(url);
					}
				}
			}
			// skip user for LOCAL/DES
			if ( (type.equals(DES_TYPE) || type.equals(LOCAL_TYPE)) && key.equals(USER_KEY) )
			{
				// For DES and LOCAL records the user is ignored, and nothing is logged.
				continue;				
			}
				
			// copy remaining keys to the same-named fields
			if (msgingCursor.first(key))
			{
				// Any other key overwrites the field of the same name; a key the record lacks is
				// logged with error 22, and nothing is inserted.
				msgingCursor.setValue(aliasProps.get(key));
			}
			else
			{
					DynamicVariablesLogger.logError(22,
							new Object[]{alias, key});
			}
		}
		msgingCursor.destroy();
		
	}

	/**
	 * Try to create new alias entry 
	 */
	private IData[] createNewAlias(IData[] aliases, String alias, Properties aliasProps, File configFile) throws DynamicVariablesException
	{
		// A new alias needs a type property of "UM" or "BROKER", compared case-sensitively; a
		// missing type fails with message 35 and any other type with message 36.
		String aliasType = (String) aliasProps.get("type");
		if ( aliasType == null || "".equals(aliasType))
		{
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(35, 
					new Object[]{alias}));
		}
		if ( !UM_TYPE.equals(aliasType) && !BROKER_TYPE.equals(aliasType))
		{
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(36, 
					new Object[]{alias}));
		}
		if ( UM_TYPE.equals(aliasType))
		{
			return processNewUMAlias(aliases, alias, aliasProps, configFile);
		}
		else
		{
			return processNewBrokerAlias(aliases, alias, aliasProps, configFile);
		}
	}

	private  IData findMessagingAlias(IData[] aliases, String name)
	{
		IData aliasData = null;
		if (aliases == null)
			return aliasData;
		// A linear search on aliasName: the first record whose name matches wins, and null means
		// either no array or no match.
		for(IData alias: aliases)
		{
			IDataCursor c = alias.getCursor();
			if ( c.first(RECORD_KEY))
			{
				String aliasName = (String)c.getValue();
				if (aliasName.equals(name))
				{
					aliasData = alias;
					c.destroy();
				    return aliasData;
				}
			}
			c.destroy();
		}
		return aliasData;
	}

	private IData checkBrokerSingleton(List<IData> aliases)
	{
		// Returns the first record whose type is BROKER, or null when there is none.
		return aliases.stream().filter(
				alias -> {
					IDataCursor aliasCursor = alias.getCursor();
					
					if ( aliasCursor.first(TYPE_KEY))
					{
						String typeName = (String)aliasCursor.getValue();
						if (typeName.equals(BROKER_TYPE))
						{
							aliasCursor.destroy();
							return true;
						}
					}	
					aliasCursor.destroy();
					return false;
					}
				).findFirst().orElse(null);
	}

	private IData[] processNewBrokerAlias(IData[] aliases,
			String aliasName,
			Properties aliasProps,
			File config)
			throws DynamicVariablesException
	{
		DynamicVariablesConfig varConfig = new DynamicVariablesConfig(config);
		varConfig.setTemplateFileName("Messaging_Broker_Template.xml");
		varConfig.setArrayKey(ARRAY_KEY);
		IData templateData = getTemplateRecordData(varConfig);

		List<IData> arrayData = (aliases == null) ? new ArrayList<IData>() : Arrays.stream(aliases).collect(Collectors.toList());
		// Only one Broker alias may exist, so any BROKER record, including one appended earlier in
		// the same run, makes this fail with message 37.
		if (checkBrokerSingleton(arrayData) != null)
		{
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(37, 
					new Object[]{aliasName}));
		}
		// aliasName is put into the properties so that it is substituted into the template record
		// and copied into its aliasName field.
		aliasProps.put(RECORD_KEY, aliasName);
		IData resultData = DynamicVariablesHelper.substituteRequiredValues(templateData, aliasProps);
		// These changes modify the caller's grouped Properties. A missing "user" property gives an
		// empty user.
		aliasProps.put(BROKER_USER_KEY, aliasProps.getProperty(USER_KEY, ""));
		aliasProps.remove(USER_KEY);
		IDataCursor dataCursor = resultData.getCursor();
		// The password goes to the store under the default Broker handle, and the record's handle
		// field is set to that handle.
		if (dataCursor.first(BROKER_PSW_HANDLE_KEY))
		{
			String handle = DEFAULT_BROKER_PSW_HANDLE;
			setPassword(handle, aliasProps.getProperty(PASSWORD_KEY));
			dataCursor.setValue(handle);
		}
		// Removed so that processValues below does not copy the plain password into a field.
		aliasProps.remove(PASSWORD_KEY);
		processValues(resultData, aliasProps);

		arrayData.add(resultData);
		// Returns a new array with the new record last; the array passed in is left as it was.
		return arrayData.toArray(new IData[arrayData.size()]);
	}

	private IData[] processNewUMAlias(IData[] aliases, String aliasName, Properties aliasProps, File config) throws DynamicVariablesException
	{
		DynamicVariablesConfig varConfig = new DynamicVariablesConfig(config);
		varConfig.setTemplateFileName("Messaging_UM_Template.xml");
		varConfig.setArrayKey(ARRAY_KEY);
		IData templateData = getTemplateRecordData(varConfig);
		List<IData> arrayData = (aliases == null) ? new ArrayList<IData>(): Arrays.stream(aliases).collect(Collectors.toList());
		aliasProps.put(RECORD_KEY, aliasName);
		IData resultData = DynamicVariablesHelper.substituteRequiredValues(templateData, aliasProps);
		// The user moves to umUser, and an absent user gives an empty one; as in the Broker path,
		// this changes the caller's grouped Properties.
		aliasProps.put(UM_USER_KEY, aliasProps.getProperty(USER_KEY, ""));
		aliasProps.remove(USER_KEY);
		IDataCursor dataCursor = resultData.getCursor();
		if (dataCursor.first(UM_PSW_KEY))
		{
			String handle = getUMPasswordHandle(aliasName);
		    setPassword(handle, aliasProps.getProperty(PASSWORD_KEY));
			// The record shows only a mask; the real password is kept in the store.
			dataCursor.setValue("*****");
		}
		aliasProps.remove(PASSWORD_KEY);
		if (dataCursor.first(UM_REALM_KEY))
		{
			// The UM url goes to um_rname, but url stays in the properties, so processValues also
			// tries a "url" field.
			String url = aliasProps.getProperty(URL_KEY);
			dataCursor.setValue(url);
		}	
		processValues(resultData, aliasProps);
		arrayData.add(resultData);
		return arrayData.toArray(new IData[arrayData.size()]);
	}
	
	
	private void processValues(IData resultData, Properties aliasProps)
	{
		IDataCursor dataCursor = resultData.getCursor();
		for (Object keyObject : aliasProps.keySet())
		{
			String key = (String)keyObject;
			// Each remaining property, including type and aliasName, overwrites the field of the
			// same name; unknown keys are logged with error 22 under the aliasName and left out.
			if (dataCursor.first( key ))
			{
				dataCursor.setValue( aliasProps.get(key));
			}
			else
			{
				DynamicVariablesLogger.logError(22, new Object[]
						{aliasProps.get( RECORD_KEY ),key});
			}
		}
	}

	
	private String getUMPasswordHandle(String alias)
	{
	    // For alias "ProdUM" the handle is "wm.is.admin.WmMessagingAlias.ProdUM"; create and
	    // update use this method, so both write to the same store entry.
	    return "wm.is.admin" + LOCAL_UM_HANDLE_INFIX + alias;
	}

	protected Properties getPasswordFields()
	{
		// Returns no password fields, because this class handles passwords itself through
		// setPassword.
		return new Properties();
	}
	
	private String getBrokerHandle(IDataCursor cursor)
	{
		String handle = null;
		// Reads the record's handle field and falls back to the default Broker handle when that
		// field is missing or null; this moves the caller's cursor.
		if ( cursor.first(BROKER_PSW_HANDLE_KEY) )
		{	
			handle = (String)cursor.getValue();
		}
	    if (handle == null)
	    		handle = DEFAULT_BROKER_PSW_HANDLE;
	    return handle;
	}
	private void setPassword(String handle,  String password) throws DynamicVariablesException
	{
		// The value is resolved again, and an encrypted value is decrypted before it is stored;
		// any failure is thrown as a DynamicVariablesException.
		String pswd = DynamicVariablesHelper.replaceDynamicVariable(password);
		try
		{
			if ( DynamicVariablesEncryptor.instance().isEncrypted(pswd) )
			{
				pswd = DynamicVariablesEncryptor.instance().decryptData(pswd);
			}
			dynamicVariablesEncryptor.updatePasswordInPassMan(handle, pswd);
		}
		catch(Exception e)
		{
			throw new DynamicVariablesException(e);
		}
	}
	
	
	  public Properties getTemplateProperties() {
			Properties prop = new Properties();
		    
		    // Any failure, such as a missing or unreadable file, is swallowed, and the properties
		    // gathered so far are returned, which may be none.
		    try {
		    		File config = new File(Server.getConfDir(), MESSAGING_CONFIG_FILE);	
				IData data = loadMessagingConfig(config);
				IData[] aliases = null;
				IDataCursor cursor = data.getCursor();
				if (cursor.first(ARRAY_KEY))
					aliases = (IData[]) cursor.getValue();
				if (aliases != null) {
					for (IData alias : aliases)
						addAliasTemplate(alias, prop); 
				} 
				cursor.destroy();
		    }catch(Exception e) {
		      
		    } 
		    return prop;
		  }
	  
	  private void addAliasTemplate(IData alias, Properties prop) {
		  String value = null;
		  String type = null;
		  IDataCursor aliasCursor = alias.getCursor();
		  String key = getType();
		  // Keys take the form messaging.<aliasName>.<name>: a BROKER alias "Def" with brokerUser
		  // "adm" yields messaging.Def.user=adm. Null values become empty strings, and a record
		  // without aliasName adds nothing.
		  if (aliasCursor.first(RECORD_KEY)) {
			  key = key + "." + (String)aliasCursor.getValue();
			  String propKey = key + ".";
			  if (aliasCursor.first(TYPE_KEY))
			    type = (String)aliasCursor.getValue();
			  if (aliasCursor.first("CLIENTPREFIX")) {
				  value = (String)aliasCursor.getValue();
				  prop.put(propKey + "CLIENTPREFIX", (value == null) ? "" : value);
			   } 
			  if ("BROKER".equals(type)) {
				  if (aliasCursor.first(BROKER_USER_KEY)) {
					  value = (String)aliasCursor.getValue();
					  prop.put(propKey + USER_KEY, (value == null) ? "" : value);
				   } 
				  if (aliasCursor.first(BROKER_PSW_KEY)) {
					  value = (String)aliasCursor.getValue();
					  prop.put(propKey + PASSWORD_KEY, (value == null) ? "" : value);
				   } 
			  } 
			  if ("UM".equals(type)) {
				  if (aliasCursor.first(UM_USER_KEY)) {
					  value = (String)aliasCursor.getValue();
					  prop.put(propKey + USER_KEY, (value == null) ? "" : value);
				   }
				  if (aliasCursor.first(UM_PSW_KEY)) {
					  value = (String)aliasCursor.getValue();
					  prop.put(propKey + PASSWORD_KEY, (value == null) ? "" : value);
				  } 
				  if (aliasCursor.first(UM_REALM_KEY)) {
					  value = (String)aliasCursor.getValue();
					  prop.put(propKey + URL_KEY, (value == null) ? "" : value);
				  } 
			  } 
			  aliasCursor.destroy();
		  } 
	  }

	  
	private IData loadMessagingConfig(File configFile) throws DynamicVariablesException
	{
		IData data = null;		
		IDataXMLCoder coder = new IDataXMLCoder();
		try
		{
			// Read errors are wrapped in a DynamicVariablesException.
			data = coder.readFromFile(configFile);
		}
		catch(Exception ex)
		{
			throw new DynamicVariablesException(ex);
		}
		return data;
	}
}

/*
 * Merges "ldap" properties into the server's LDAP configuration file, which keeps one record per
 * server URL in its ConfiguredServers array. process restores the file from a template when needed
 * and sets the JNDI provider system property. It then describes the file layout in a
 * DynamicVariablesConfig, adds one record per property group and hands everything to the inherited
 * processIDataXML. The overrides below supply the parts that the inherited processing calls back
 * into: key transformation, the password field mapping, handle creation, a uuid per record and an
 * empty file built from the template.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class LDAPDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor
{

	private static final String  ARRAY_KEY  = "ConfiguredServers";
	private static final String  KEY_NAME   = "url";
	private static final String  CONFIG_FILE = "ldap.cnf";
	private static final String  PSW_HANDLE = "credhandle";
	private static final String  LOCAL_HANDLE_INFIX = ".ldap.ConfiguredServer.";
	
	public String getType()
	{
		return "ldap";
	}

	public String getPasswordHandleInfix()
	{
		return LOCAL_HANDLE_INFIX;
	}
	protected String transformKey(String passedKey)
	{ 
		// strip everything up to and including "//"
		return passedKey.substring(passedKey.indexOf("//")+2);
	}
	
	/**
	 * Groups the passed "ldap" properties per alias and merges them into ldap.cnf.
	 */
	public void process(Properties p) throws DynamicVariablesException
	{

		File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
		// Check and restore from xml template
		checkAndRecreateFile(configFile);
		// Set on every run, before any record is processed.
		System.setProperty("watt.server.jndi.provider","com.wm.app.b2b.server.ldap.LDAPUserManagerV2");
		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		config.setArray(true);
		config.setArrayKey(ARRAY_KEY);
		config.setRecordKey(KEY_NAME);
		config.setTemplateFileName("LDAP_Template.xml");
		config.setPasswordHandleKey(PSW_HANDLE);
		
		// Each group of properties becomes one record for the inherited merge.
		Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> aliases = groupProperties.keySet();
		Iterator<String> it = aliases.iterator();
		while (it.hasNext())
		{
			String alias = it.next();
			DynamicVariablesRecord record = new DynamicVariablesRecord(alias, groupProperties.get(alias));
			config.addDynamicVariablesRecord(record);
		}

		processIDataXML(config);
		
	}
	
	protected Properties getPasswordFields()
	{
		Properties passwordProps = new Properties();
		// Links the "password" property to the credhandle field of a record.
		passwordProps.put("password", PSW_HANDLE);
		return passwordProps;
	}
	
	
	/**
	 * The new handle is built from the current time in milliseconds and the key; properties are
	 * not used. It is set only if the template already has the handle field.
	 */
	protected void setPasswordHandle(IData templateData, String key, String passwordHandleKey, Properties properties)
	{
		IDataCursor templateCursor = templateData.getCursor();
		if (templateCursor.first( passwordHandleKey) )
			templateCursor.setValue(getNewPasswordHandle(new String[]{Long.toString(System.currentTimeMillis()), key} ));
			
		templateCursor.destroy();
	}
	@Override
	protected boolean processVariables(IData data, Properties dynamicProperties, String fileName)
			throws DynamicVariablesException
	{
		IDataCursor dc = data.getCursor();
		// A record without a uuid gets a random one before the inherited processing runs; an
		// existing uuid is kept.
		if ( !dc.first("uuid") )
			dc.insertAfter("uuid", UUID.randomUUID().toString() );	
				
		dc.destroy();
		return super.processVariables(data, dynamicProperties, fileName);
	}
	protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException
	{
		
		final IData templateData = getIDataTemplate("LDAP_Template.xml");
		IDataCursor arrayCursor = templateData.getCursor();
		// The template's ConfiguredServers array is cleared, so the new file starts with no
		// configured servers.
		if ( arrayCursor.first(ARRAY_KEY) )
			arrayCursor.setValue(null);
		arrayCursor.destroy();
		save(templateData, cfgFile);
	}
}

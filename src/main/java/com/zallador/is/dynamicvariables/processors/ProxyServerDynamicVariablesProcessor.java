package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Processor for Proxy Server aliases
 * 
 *
 */
public class ProxyServerDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {
	/**
     * The name of the configuration file for the client proxy aliases.
     */
    private static final String CONFIG_FILE = "proxy.cnf";

    /**
     * The name of the protocol type property key.
     */
    private static final String PROTOCOL_KEY = "protocol";

    /**
     * The key used to retrieve the field in the XML that contains the client
     * proxy password handle.
     */
    private static final String PSW_HANDLE_KEY = "handle";

    /**
     * The key used to retrieve the array of client proxy aliases in the XML
     * configuration file.
     */
    private static final String RECORD_KEY = "proxyAlias";

    /**
     * An infix string used in building a <code>PasswordMgr</code> handle.
     */
    private static final String LOCAL_HANDLE_INFIX = ".proxy.";

    /**
     * This map provides a way to associate a client proxy property type with
     * its corresponding <code>PasswordMgr</code> handle name.
     */
    private static final Map<String, String> PROTOCOL_NAMES = new HashMap<String, String>();

    static {
        // Lookup is case-sensitive: "HTTPS" maps to "secureHttp", but "https" has no entry and is
        // rejected in setPasswordHandle.
        PROTOCOL_NAMES.put("HTTP", "http");
        PROTOCOL_NAMES.put("HTTPS", "secureHttp");
        PROTOCOL_NAMES.put("FTP", "ftp");
        PROTOCOL_NAMES.put("SOCKS", "socks");
    }
    
    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#getType()
     */
    @Override
    public String getType() {
        return "proxyserver";
    }

    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#getPasswordHandleInfix()
     */
    @Override
    public String getPasswordHandleInfix() {
        // This infix is used when building the PasswordMgr handle for proxy passwords.
        return LOCAL_HANDLE_INFIX;
    }

    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#process(java.util.Properties)
     */
    @Override
    public void process(Properties properties) throws DynamicVariablesException {
        // The file is checked before the config object is built on it.
        File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
        checkAndRecreateFile(configFile);
    	DynamicVariablesConfig config = 
    			new DynamicVariablesConfig(configFile);
        // Proxy aliases are stored as records keyed by "proxyAlias", with the password handle in
        // "handle". No array key is set here, unlike the SFTP and user processors.
        config.setTemplateFileName("ProxyServerAlias_Template.xml");
        config.setPasswordHandleKey(PSW_HANDLE_KEY);
        config.setRecordKey(RECORD_KEY);
        
        Map<String, Properties> groupProperties = 
        		DynamicVariablesHelper.groupProperties(properties);
        Set<String> aliases = groupProperties.keySet();
        // One record is added per alias group. The group key becomes the record key.
        for (String alias : aliases) {
        	DynamicVariablesRecord record = 
        			new DynamicVariablesRecord(alias, groupProperties.get(alias));
        	config.addDynamicVariablesRecord(record);
        }
        processIDataXML(config);
    }
    
	/**
     * @see com.zallador.is.dynamicvariables.processors.IDataXMLDynamicVariablesProcessor#getPasswordFields()
	 */
	@Override
	protected Properties getPasswordFields() {
		Properties passwordProps = new Properties();
		// The "password" property maps to the "handle" field that holds the PasswordMgr handle.
		passwordProps.put("password", PSW_HANDLE_KEY);
		
		return passwordProps;
	}

    /**
     * Sets the password handle for the passed in data object.
     * 
     * @param templateData
     *            - a data object whose password handle is to be set
     * @param key
     *            - the "key" portion of the password handle
     * @param passwordHandleKey
     *            - the "password handle" portion of the password handle
     * @param properties
     *            - protocol properties
     * @see com.zallador.is.dynamicvariables.processors.IDataXMLDynamicVariablesProcessor#setPasswordHandle(com.wm.data.IData, java.lang.String, java.lang.String, java.util.Properties)
     * @throws DynamicVariablesException
     *             - If the password protocol type is not recognized
     */
    protected void setPasswordHandle(IData templateData, String key,
            String passwordHandleKey, Properties properties)
            throws DynamicVariablesException {
        IDataCursor templateCursor = templateData.getCursor();
        // A missing protocol property defaults to "HTTP".
        String protocol = properties.getProperty(PROTOCOL_KEY) == null ? "HTTP"
                : properties.getProperty(PROTOCOL_KEY);
        // An unknown protocol throws here, before the template is touched, so no handle is
        // written.
        String protocolSuffix = PROTOCOL_NAMES.get(protocol);
        if (protocolSuffix == null) {
            templateCursor.destroy();
            throw new DynamicVariablesException(DynamicVariablesHelper
                    .getMessage(34, new Object[] { protocol }));
        }
        // The handle is set only when the template already has the field. It is built from the
        // protocol suffix and the alias, e.g. protocol HTTPS with alias "corp" passes
        // {"secureHttp", "corp"}.
        if (templateCursor.first(passwordHandleKey)) {
            templateCursor.setValue(getNewPasswordHandle(new String[] {
                    protocolSuffix, key }));
        }
        templateCursor.destroy();
    }
}

/*
 * Applies grouped dynamic-variable properties to sftpUserAliases.cnf in the sftp folder under the
 * server's config directory. process builds a DynamicVariablesConfig in array mode on that file,
 * adds one record per property group and hands the config to the inherited processIDataXML. The
 * steps match the SFTP server processor. It also names a password handle key and overrides the
 * handle infix and the password field mapping for the password property.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Processor for SFTP client aliases
 * 
 * 
 */
public class SFTPUserDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static final String SFTPUSER_CONFIGURATION = "SFTPUserAliases";

    private static final String SFTPUSER_DYNAMIC_VARIABLES_TYPE = "sftpuser";

    private static final String SFTPUSER_ALIAS_KEY_NAME = "alias";

    private static final String SFTPUSER_CONFIG_FILE = "sftpUserAliases.cnf";

    private static final String SFTP_CONFIG_DIRECTORY = "sftp";

    private static final String PSW_HANDLE_KEY = "password";

    /**
     * Returned by getPasswordHandleInfix as the middle part of the password handles built for
     * these aliases.
     */
    private static final String LOCAL_HANDLE_INFIX = ".sftpclient.password.";

    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#getType()
     */
    public String getType() {
        return SFTPUSER_DYNAMIC_VARIABLES_TYPE;
    }

    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#getPasswordHandleInfix()
     */
    public String getPasswordHandleInfix() {
        return LOCAL_HANDLE_INFIX;
    }
    
    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#process(java.util.Properties)
     */
    public void process(Properties properties) throws DynamicVariablesException {
        File root = new File(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
        File file = new File(root, SFTPUSER_CONFIG_FILE);
        checkAndRecreateFile(file);
        
        DynamicVariablesConfig config = new DynamicVariablesConfig(file);
        config.setArray(true);
        config.setArrayKey(SFTPUSER_CONFIGURATION);
        config.setRecordKey(SFTPUSER_ALIAS_KEY_NAME);
        config.setTemplateFileName("sftpUserAliases_Template.xml");
        // Names the template field that holds the password handle, which the SFTP server processor
        // leaves unset.
        config.setPasswordHandleKey(PSW_HANDLE_KEY);

        Map<String, Properties> sftpProperties = DynamicVariablesHelper.groupProperties(properties);
        Set<String> sftpKeys = sftpProperties.keySet();
        for (String sftpKey : sftpKeys) {
            DynamicVariablesRecord record = new DynamicVariablesRecord(sftpKey, sftpProperties.get(sftpKey));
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
        // The password property maps to the template field of the same name, the one set as the
        // password handle key in process.
        passwordProps.put("password", PSW_HANDLE_KEY);

        return passwordProps;
    }

}

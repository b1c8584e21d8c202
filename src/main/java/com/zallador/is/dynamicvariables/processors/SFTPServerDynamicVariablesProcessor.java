/*
 * Applies grouped dynamic-variable properties to sftpServerAliases.cnf in the sftp folder under
 * the server's config directory. process calls checkAndRecreateFile on that file, then describes
 * the file through a DynamicVariablesConfig in array mode. It adds one DynamicVariablesRecord per
 * property group, keyed by the group name, and leaves the merge to the inherited processIDataXML.
 * Unlike the SFTP user processor, it sets no password handle key.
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
 * Processor for SFTP Server aliases
 *
 */
public class SFTPServerDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static String SFTPServer_CONFIGURATION = "SFTPServerAliases";

    private static String SFTPServer_DYNAMIC_VARIABLES_TYPE = "sftpserver";

    private static String SFTPServer_ALIAS_KEY_NAME = "alias";

    private static String SFTPServer_CONFIG_FILE = "sftpServerAliases.cnf";

    private static String SFTP_CONFIG_DIRECTORY = "sftp";

    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#getType()
     */
    public String getType() {
        return SFTPServer_DYNAMIC_VARIABLES_TYPE;
    }
    
    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#process(java.util.Properties)
     */
    public void process(Properties properties) throws DynamicVariablesException {
        File root = new File(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
        File file = new File(root, SFTPServer_CONFIG_FILE);
        checkAndRecreateFile(file);
        
        DynamicVariablesConfig config = new DynamicVariablesConfig(file);
        // The aliases sit in an array under SFTPServerAliases, and each record is matched by its
        // alias field.
        config.setArray(true);
        config.setArrayKey(SFTPServer_CONFIGURATION);
        config.setRecordKey(SFTPServer_ALIAS_KEY_NAME);
        config.setTemplateFileName("sftpServerAliases_Template.xml");

        Map<String, Properties> sftpProperties = DynamicVariablesHelper.groupProperties(properties);
        Set<String> sftpKeys = sftpProperties.keySet();
        for (String sftpKey : sftpKeys) {
            DynamicVariablesRecord record = new DynamicVariablesRecord(sftpKey, sftpProperties.get(sftpKey));
            config.addDynamicVariablesRecord(record);
        }
        
        // Comes last because the config only holds the records added in the loop above.
        processIDataXML(config);
    }

}

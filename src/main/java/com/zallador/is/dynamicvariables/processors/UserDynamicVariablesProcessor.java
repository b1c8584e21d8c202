package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesConfig;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Credential;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.security.PasswordUtil;
import com.wm.util.EncUtil;
import com.wm.util.SecurityUtil;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Processor for integration server users
 * 
 * 
 */
public class UserDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {
    /**
     * The type of dynamic variables, used in the dynamic variables files.
     */
    private static final String TYPE = "user";

    /**
     * The users configuration file name.
     */
    private static final String CONFIG_FILE = "users.cnf";
    
    /**
     * The users password field name.
     */
    private static final String PSW_FIELD_NAME = "password";

    /**
     * The users password hash name.
     */
    private static final String HANDLE_FIELD_NAME = "passHash";
    
    /**
     * The key used to retrieve the array of users in the XML
     * configuration file.
     */
    private static final String ARRAY_KEY = "users";
    
    /**
     * The key used as a record in the XML configuration file.
     */
    private static final String RECORD_KEY = "name";
    
    /**
     * The groups record field name.
     */
    private static final String GROUPS_KEY = "groups";
    
    /**
     * The Everybody group key.
     */
    private static final String EVERYBODY_GROUP_KEY = "Everybody";

    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#getType()
     */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#process(java.util.Properties)
     */
    @Override
    public void process(Properties properties) throws DynamicVariablesException {
        File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
        checkAndRecreateFile(configFile);
        DynamicVariablesConfig config =
                new DynamicVariablesConfig(configFile);
        config.setTemplateFileName("User_Template.xml");
        // Users are kept as an array under "users", with each entry identified by its "name".
        config.setArray(true);
        config.setArrayKey(ARRAY_KEY);
        config.setRecordKey(RECORD_KEY);

        Map<String, Properties> groupProperties =
                DynamicVariablesHelper.groupProperties(properties);
        Set<String> aliases = groupProperties.keySet();
        for (String alias : aliases) {
            DynamicVariablesRecord record =
                    new DynamicVariablesRecord(alias, groupProperties.get(alias));
            config.addDynamicVariablesRecord(record);
        }
        
        // Set before processIDataXML runs, so it applies to this whole pass.
        setUseOIDs(true);
        
        processIDataXML(config);
    }

    /**
     * @see com.zallador.is.dynamicvariables.processors.IDataXMLDynamicVariablesProcessor#getPasswordFields()
     */
    @Override
    protected Properties getPasswordFields() {
        Properties passwordProps = new Properties();
        // The "password" property is turned into the "passHash" field, never stored as given.
        passwordProps.put(PSW_FIELD_NAME, HANDLE_FIELD_NAME);
        
        return passwordProps;
    }

    /**
     * Applies the dynamic variables records to the users of the data object.
     * Users that do not exist yet are created from the template, existing users
     * get their password hash and group memberships updated.
     * @param data - a data object holding the users and groups
     * @param config - a configuration object
     * @return true if the data object has been modified, false otherwise
     * @throws DynamicVariablesException - If there is a problem in any of the processing steps
     */
    protected boolean processIDataXML(IData data, DynamicVariablesConfig config)
            throws DynamicVariablesException {
        boolean modified = false;
        Values values = Values.use(data);
        Values users = values.getValues(ARRAY_KEY);
        // A config without a users array gets an empty one, so every record is handled as a new
        // user.
        if (users == null) {
            users = new Values();
            values.put(ARRAY_KEY, users);
        }
        
        Map<String, DynamicVariablesRecord> dynamicVariablesRecords = config.getDynamicVariablesRecords();
        // With no records, false is returned and the data object is left untouched.
        if (dynamicVariablesRecords == null || dynamicVariablesRecords.size() == 0) {
            return modified;
        }
        
        for (String key : dynamicVariablesRecords.keySet()) {
            DynamicVariablesRecord dynamicVariablesRecord =
                    config.getDynamicVariablesRecord(key);
            if (dynamicVariablesRecord == null) {
                continue;
            }
            // A user name missing from the config creates the user from the template. This always
            // counts as a modification.
            User user = (User) users.get(key);
            if (user == null) {
                processNewUser(config, dynamicVariablesRecord, key, 
                        users, values);
                modified = true;
            } else {
                // A changed password hash or a groups property makes an existing user count as
                // modified.
                modified |= processExistingUser(dynamicVariablesRecord, user, values);
            }
        }
        return modified;
    }

    /**
     * Add a new user from the processed template
     * @param config - a configuration object
     * @param dynamicVariablesRecord - a dynamic variables record
     * @param key - user name
     * @param users - all existing users
     * @param values - all values
     * @throws DynamicVariablesException - if there is a problem processing password
     */
    private void processNewUser(DynamicVariablesConfig config, DynamicVariablesRecord dynamicVariablesRecord,
            String key, Values users, Values values) throws DynamicVariablesException {
        // The first entry of the template's "users" array is the base for every new user.
        Values userTemplate = (Values)getXMLDataTemplate(config.getTemplateFileName());
        Values usersData = (Values)userTemplate.get(ARRAY_KEY);
        IDataCursor usersCursor = usersData.getIData().getCursor();
        usersCursor.first();
        
        Values userValues = (Values)usersCursor.getValue();
        Properties userProperties = dynamicVariablesRecord.getProperties();
        // The user name is written into the record's own Properties under "name", so substitution
        // fills the template's name field.
        userProperties.put(config.getRecordKey(), key);
        
        IData userData = DynamicVariablesHelper.substituteRequiredValues(userValues, userProperties);
        
        // The groups are applied below, so they do not go through the field loop.
        Properties fieldProperties = new Properties();
        fieldProperties.putAll(userProperties);
        fieldProperties.remove(GROUPS_KEY);
        processVariables(userData, fieldProperties, config.getConfigFile().getName());
        
        User newUser = new User();
        newUser.setFromData(userData);
        // This runs after setFromData because processPassword reads "name" from the user, and the
        // name is part of the hashed input.
        newUser.setValue(HANDLE_FIELD_NAME, processPassword(userProperties, newUser).getValue());
        users.put(key, newUser);
        
        String groupList = userProperties.getProperty(GROUPS_KEY);
        List<String> newGroups = new ArrayList<String>();
        
        if (groupList != null) {
            // Groups are split on commas with no trimming, so "A, B" yields "A" and " B".
            newGroups.addAll(Arrays.asList(groupList.split(",")));
        }
        
        // Every user is also a member of the Everybody group
        if (!newGroups.contains(EVERYBODY_GROUP_KEY)) {
            newGroups.add(EVERYBODY_GROUP_KEY);
        }
        
        // The new user joins only the listed groups that already exist and is removed from all
        // others.
        processUserGroups(values, newUser, newGroups);
    }
    
    /**
     * Process values for user, compare for changes and register them
     * @param dynamicVariablesRecord - a dynamic variables record
     * @param user - an integration server user to update
     * @param values - integration server existing values subset
     * @return true if the password hash of the user has changed or groups were given
     * @throws DynamicVariablesException - if there are problem processing password
     */
    private boolean processExistingUser(DynamicVariablesRecord dynamicVariablesRecord, User user, 
            Values values) throws DynamicVariablesException {
        boolean modified = false;
        Properties dynamicProperties = dynamicVariablesRecord.getProperties();
        String name =  (String)user.getValue("name");
        Object orgValue = user.getValue(HANDLE_FIELD_NAME);
        DynamicVariable variable = processPassword(dynamicProperties, user);
        // The new hash is converted to the type of the stored value. Only a non-null, different
        // result replaces it and is logged; without a password property the stored hash stays.
        Object newValue = dynamicProperties.containsKey(PSW_FIELD_NAME) ? DynamicVariablesHelper
                .checkDynamicVariablesType(variable.getValue(), orgValue) : null;
        if (newValue != null && !newValue.equals(orgValue)) {
            user.setValue(HANDLE_FIELD_NAME, newValue);
            modified = true;
            DynamicVariablesLogger.logInfo(24, new Object[]{name});
        }
        String groupList = dynamicProperties.getProperty(GROUPS_KEY);
        List<String> newGroups = new ArrayList<String>();
        // Without a groups property, memberships stay as they are. With one, the list fully
        // replaces them, plus Everybody.
        if (groupList != null) {
            newGroups.addAll(Arrays.asList(groupList.split(",")));
            
            // Every user is also a member of the Everybody group
            if (!newGroups.contains(EVERYBODY_GROUP_KEY)) {
                newGroups.add(EVERYBODY_GROUP_KEY);
            }
            
            processUserGroups(values, user, newGroups);
            modified = true;
        }
        return modified;
    }

    /**
     * Add user to/remove it from the necessary groups
     * @param values - integration server values
     * @param user - user to add/remove to/from
     * @param newGroups - groups to which user must be added
     */
    private void processUserGroups(Values values, User user,
            List<String> newGroups) {
        // Only groups already in the config are visited. Listed names with no existing group are
        // ignored.
        Values existingGroups = values.getValues(GROUPS_KEY);
        Enumeration<String> groupKeys = existingGroups.keys();
        while (groupKeys.hasMoreElements()) {
            String groupKey = groupKeys.nextElement();
            Group group = (Group)existingGroups.get(groupKey);
            if (newGroups.contains(groupKey)) {
                group.add(user);
            } else {
                group.remove(user);
            }
        }
    }

    /**
     * Process the user password: decrypt it if it is encrypted and hash it
     * unless it is already in a supported or hashed form
     * @param dynamicProperties - variables properties
     * @param user - user to process
     * @throws DynamicVariablesException - if there is a problem processing password
     */
    private DynamicVariable processPassword(Properties dynamicProperties, Object user)
            throws DynamicVariablesException {
        // A missing password property becomes "" before dynamic variable substitution.
        String value = DynamicVariablesHelper
                .replaceDynamicVariable(dynamicProperties.getProperty(
                        PSW_FIELD_NAME, ""));
        String name =  (String)((Codable)user).getValue("name");
        try {
            // Encrypted values are decrypted first, so the check below sees the plain text.
            if (dynamicVariablesEncryptor.isEncrypted(value)) {
                value = dynamicVariablesEncryptor
                        .decryptData(value);
            }
            // Values already in a supported or hashed form are kept. Others are hashed with the
            // user name prepended, e.g. user "alice" with password "pw" hashes "alicepw".
            if (!PasswordUtil.isPasswordSupported(value) && !value.startsWith(Credential.HASH)) {
                value = PasswordUtil.getPasswordHash(
                        name + value,
                        EncUtil.getNetEncoding(), SecurityUtil
                                .getFipsProvider());
            }
        }
        catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
        
        return processVariable(value);
    }

    /**
     * If no configuration file exists for this processor, we should 
     * create one, so UserManager methods can be used
     * @see com.zallador.is.dynamicvariables.processors.XMLCoderDynamicVariablesProcessor#createEmptyConfig(java.io.File)
     */
    protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
        try {
            // The file is initialized through UserManager instead of the base class's empty
            // config. Any failure is wrapped.
            UserManager.initOffline(cfgFile);
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
    }
}

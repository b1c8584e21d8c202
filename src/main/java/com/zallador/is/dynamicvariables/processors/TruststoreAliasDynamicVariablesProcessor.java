package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.util.Values;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class will process <code>truststore</code> aliases.
 * 
 *
 */
public class TruststoreAliasDynamicVariablesProcessor extends KeystoreAliasBaseProcessor {
	@Override
	public String getType() {
		return "truststore";
	}

	@Override
	String fileNameFromKey(String key) {
		// The file name is the lower-cased keystore alias taken from the key, e.g. alias "MyTS"
		// gives "myts_ts_config.xml".
		String ksAlias = keystoreAliasFromKey(key);
		return ksAlias.toLowerCase() + "_ts_config.xml";
	}
	
	@Override
	void applyPropertyChange(Document cfgDoc, String propKey, String propValue) throws DynamicVariablesException {
		// Keys must contain at least one dot. The second token picks the setting, e.g.
		// "myts.ksLocation" selects "ksLocation".
		String[] tokens = propKey.split("\\.");
		if (tokens[1].equals("ksLocation")) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey, "location", propValue);
		} else if (tokens[1].equals("ksPassword")) {
			// The password goes into the password manager under the handle already stored in the
			// file. The file keeps only the handle.
			String passwordHandle = getTruststoreAttribute(cfgDoc, propKey, "handle");
			
			try {
				dynamicVariablesEncryptor.updatePasswordInPassMan(passwordHandle, propValue);

				// The cfgDoc is not updated here, so force a rewrite of the file.
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			} catch (Exception e) {
				throw new DynamicVariablesException(e);
			}
		} else if (tokens[1].equals("storeProviderName")) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey, "storeProviderName", propValue);
		} else if (tokens[1].equals("type")) {
			cfgDoc = changeTruststoreAttribute(cfgDoc, propKey, "type", propValue);
		} else if (tokens[1].equals("isHsm")) {
			// isHsm and keyStoreProviderClass are written to the alias config Values, not to the
			// XML document.
			Values values = ksConfigs.get(keystoreAliasFromKey(propKey)).values;
			// Only existing entries are updated; a missing one is not added.
			if (values.contains("isHsm")) {
				values.put("isHsm", processVariable(propValue).getValue());
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
		} else if (tokens[1].equals("keyStoreProviderClass")) {
			Values values = ksConfigs.get(keystoreAliasFromKey(propKey)).values;
			if (values.contains("keyStoreProviderClass")) {
				values.put("keyStoreProviderClass", processVariable(propValue).getValue());
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
	    } else {
			// An unrecognized setting is logged, not thrown, so the remaining keys are still
			// applied.
			DynamicVariablesLogger.logError(10, new Object[]{tokens[1], getType(), propKey});
		}
		
		// The document, changed or not, is stored back on the alias config that gets written out.
		String ksAlias = keystoreAliasFromKey(propKey);
		KeystoreAliasConfig ksCfg = ksConfigs.get(ksAlias);
		ksCfg.nestedXML = cfgDoc;
		ksConfigs.put(ksAlias, ksCfg);
	}

	@Override
	protected IData getXMLDataTemplate() throws DynamicVariablesException {
		return getXMLDataTemplate("TrustStore_Template.xml");
	}	
	
	/**
	 * Used to allow external classes to modify the truststore file.
	 * 
	 * @param cfgDoc The document to modify
	 * @param propKey The key to use to update.
	 * @param attributeName The attribute to modify.
	 * @param value Value for the attribute.
	 * @return Modified Document.
	 * 
	 * @throws DynamicVariablesException
	 */
	Document changeTruststoreAttribute(Document cfgDoc, String propKey, String attributeName, String value) throws DynamicVariablesException {
		Element ks = getTruststoreElement(cfgDoc, propKey);
		// The value goes through variable processing before comparison. An equal result leaves the
		// attribute unchanged and the file unmarked.
		String newValue = processVariable(value).getValue();
		// getAttribute returns "" for an absent attribute, so any non-empty new value counts as a
		// change.
		String oldValue = ks.getAttribute(attributeName);
		
		if (!newValue.equals(oldValue)) {
			ks.setAttribute(attributeName, newValue);
			KeystoreAliasConfig ksCfg = ksConfigs.get(keystoreAliasFromKey(propKey));
			ksCfg.changed = true;
			DynamicVariablesLogger.log(7, 3, new Object[]{ksCfg.cfgFile.getAbsolutePath(), oldValue, newValue, propKey});
		}
		
		return cfgDoc;
	}
	
	/**
	 * Get an attribute from the truststore.
	 * 
	 * @param cfgDoc The document to check.
	 * @param propKey The property key being modified.
	 * @param attributeName Attribute to return.
	 * @return Value of the attribute.
	 * @throws DynamicVariablesException
	 */
	String getTruststoreAttribute(Document cfgDoc, String propKey, String attributeName) throws DynamicVariablesException {
		Element ks = getTruststoreElement(cfgDoc, propKey);
		return ks.getAttribute(attributeName);
	}
	
	/**
	 * Return the truststore element for the document.
	 * 
	 * @param cfgDoc The document to return the element from.
	 * @param propKey The property being modified. (Used in an error message if no truststore exists.
	 * @return The truststore element.
	 * 
	 * @throws DynamicVariablesException
	 */
	Element getTruststoreElement(Document cfgDoc, String propKey) throws DynamicVariablesException {
		Element root = cfgDoc.getDocumentElement();
		// Only the first truststore element is used. A document without one throws, naming the
		// file.
		Element ks = DOMUtil.getFirstElementByTagName(root, "truststore");
		if (ks == null) {
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(6, new Object[]{fileNameFromKey(propKey), "truststore"})); 
		}
		
		return ks;
	}
}

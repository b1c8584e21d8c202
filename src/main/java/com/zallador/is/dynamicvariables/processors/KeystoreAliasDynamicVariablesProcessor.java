/*
 * Applies per-keystore property changes to three places: a keystore configuration held as a DOM
 * document, the keystore's IData values, and the password store. applyPropertyChange picks an
 * action from the second dot-separated token of the property key. Attribute changes edit the
 * keystore element found by getKeystoreElement. Password changes go to the password store under a
 * handle read from the document, or added to it. HSM and provider-class settings replace entries
 * that already exist in the IData values. A path that changes something sets the changed flag on
 * the keystore's entry in the inherited ksConfigs map, and the edited document is then stored in
 * that entry's nestedXML.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeystoreAliasDynamicVariablesProcessor extends KeystoreAliasBaseProcessor
{

	@Override
	public String getType()
	{
		return "keystore"; //$NON-NLS-1$
	}

	@Override
	void applyPropertyChange(Document cfgDoc, String propKey, String propValue) throws DynamicVariablesException
	{
		// The key needs at least two dot-separated parts, and tokens[1] selects the setting, so
		// "X.ksLocation" edits the location attribute.
		String[] tokens = propKey.split("\\."); //$NON-NLS-1$
		if (tokens[1].equals("ksLocation")) //$NON-NLS-1$
		{
			cfgDoc = changeKeystoreAttribute(cfgDoc, propKey, "location", propValue); //$NON-NLS-1$
		}
		else if (tokens[1].equals("ksPassword")) //$NON-NLS-1$
		{
			// The keystore password is not written to the XML; only the store entry behind the
			// keystore element's handle attribute is updated.
			String passwordHandle = getKeystoreAttribute(cfgDoc, propKey, "handle"); //$NON-NLS-1$
			try
			{
				dynamicVariablesEncryptor.updatePasswordInPassMan(passwordHandle, propValue);
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
			catch (Exception e)
			{
				throw new DynamicVariablesException(e);
			}
		}
		else if (tokens[1].equals("keyAlias")) //$NON-NLS-1$
		{
			changeKeyAliasPassword(cfgDoc, propKey, propValue);
		}
		else if (tokens[1].equals("storeProviderName")) //$NON-NLS-1$
		{ // StoreProvider
			cfgDoc = changeKeystoreAttribute(cfgDoc, propKey, "storeProviderName", propValue); //$NON-NLS-1$
		}
		else if (tokens[1].equals("type")) //$NON-NLS-1$
		{
			cfgDoc = changeKeystoreAttribute(cfgDoc, propKey, "type", propValue); //$NON-NLS-1$
		}
		else if (tokens[1].equals("isHsm")) //$NON-NLS-1$
		{
			// Only a value already present under "isHsm" is replaced; a missing entry is not
			// added, and the keystore is not marked changed.
			IData values = ksConfigs.get(keystoreAliasFromKey(propKey)).values.getIData();
			IDataCursor cursor = values.getCursor();
			if (cursor.first("isHsm")) //$NON-NLS-1$
			{
				cursor.setValue(processVariable(propValue).getValue());
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
			cursor.destroy();
		}
		else if (tokens[1].equals("keyStoreProviderClass")) //$NON-NLS-1$
		{
			IData values = ksConfigs.get(keystoreAliasFromKey(propKey)).values.getIData();
			IDataCursor cursor = values.getCursor();
			if (cursor.first("keyStoreProviderClass")) //$NON-NLS-1$
			{
				cursor.setValue(processVariable(propValue).getValue());
				ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
			}
			cursor.destroy();
		}

		else
		{
			// An unknown setting is only logged; the code below still runs and stores the
			// unchanged document.
			DynamicVariablesLogger.logError(10, new Object[]
					{tokens[1], getType(), propKey});
		}

		// Runs after every branch, so the entry's nestedXML refers to the document that was just
		// edited.
		String ksAlias = keystoreAliasFromKey(propKey);
		KeystoreAliasConfig ksCfg = ksConfigs.get(ksAlias);
		ksCfg.nestedXML = cfgDoc;
		ksConfigs.put(ksAlias, ksCfg);
	}

	@Override
	protected IData getXMLDataTemplate() throws DynamicVariablesException
	{
		return getXMLDataTemplate("KeyStore_Template.xml");
	}

	String getKeystoreAttribute(Document cfgDoc, String propKey, String attributeName) throws DynamicVariablesException
	{
		Element ks = getKeystoreElement(cfgDoc, propKey);
		return ks.getAttribute(attributeName);

	}

	Document changeKeystoreAttribute(Document cfgDoc, String propKey, String attributeName, String value) throws DynamicVariablesException
	{
		Element ks = getKeystoreElement(cfgDoc, propKey);
		// DOM getAttribute gives an empty string for a missing attribute, so an empty new value on
		// a keystore without that attribute counts as no change and is neither flagged nor logged.
		String newValue = processVariable(value).getValue();
		String oldValue = ks.getAttribute(attributeName);
		if (!newValue.equals(oldValue))
		{
			ks.setAttribute(attributeName, newValue);
			KeystoreAliasConfig ksCfg = ksConfigs.get(keystoreAliasFromKey(propKey));
			ksCfg.changed = true;
			DynamicVariablesLogger.log(7, 3, new Object[]
					{ksCfg.cfgFile.getAbsolutePath(), oldValue, newValue, propKey});
		}
		return cfgDoc;
	}

	Document changeKeyAliasPassword(Document cfgDoc, String propKey, String newPassword) throws DynamicVariablesException
	{
		Element ks = getKeystoreElement(cfgDoc, propKey);
		Element aliasHandles = DOMUtil.getFirstElementByTagName(ks, "aliasHandles"); //$NON-NLS-1$
		if (aliasHandles == null)
		{
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(6, new Object[]
					{fileNameFromKey(propKey), "aliasHandles"})); //$NON-NLS-1$
		}
		String keyAlias = keyAliasFromKey(propKey);

		// A key alias without a handle entry gets one appended, with value
		// "wm.security.keystore.<first key token>.<keyAlias>", and its password is stored under
		// that new handle.
		Element keyAliasEl = DOMUtil.getFirstElementByTagNameAndAttrValue(aliasHandles, "handle", "alias", keyAlias); //$NON-NLS-1$ //$NON-NLS-2$
		if (keyAliasEl == null)
		{
			String[] tokens = propKey.split("\\."); //$NON-NLS-1$
			keyAliasEl = DOMUtil.appendNewChild(aliasHandles, "handle",
					new String[][]
					{
							{"alias", keyAlias},
							{"value", "wm.security.keystore." + tokens[0] + "." + keyAlias}}, "");
		}
		String passwordHandle = keyAliasEl.getAttribute("value");
		try
		{
			dynamicVariablesEncryptor.updatePasswordInPassMan(passwordHandle, newPassword);
			ksConfigs.get(keystoreAliasFromKey(propKey)).changed = true;
		}
		catch (Exception e)
		{
			throw new DynamicVariablesException(e);
		}
		return cfgDoc;
	}

	Element getKeystoreElement(Document cfgDoc, String propKey) throws DynamicVariablesException
	{
		Element root = cfgDoc.getDocumentElement();
		// Only the first keystore element under the root is used, whichever property key is being
		// processed.
		Element ks = DOMUtil.getFirstElementByTagName(root, "keystore"); //$NON-NLS-1$
		if (null == ks)
		{
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(6, new Object[]
					{fileNameFromKey(propKey), "keystore"})); //$NON-NLS-1$
		}
		return ks;
	}

	String keyAliasFromKey(String key)
	{
		// Takes the text between ".keyAlias." and ".keyAliasPassword": for
		// "KS.keyAlias.ssos.keyAliasPassword", start is 2 + 10 = 12 and end is 16, which gives
		// "ssos".
		int start = key.indexOf(".keyAlias.") + 10;
		int end = key.indexOf(".keyAliasPassword");
		return key.substring(start, end);
	}
	

	@Override
	String fileNameFromKey(String key)
	{
		String ksAlias = keystoreAliasFromKey(key);
		// Alias "MyKS" maps to "myks_ks_config.xml"; the alias is lower-cased before the suffix is
		// added.
		return ksAlias.toLowerCase() + "_ks_config.xml"; //$NON-NLS-1$
	}
}

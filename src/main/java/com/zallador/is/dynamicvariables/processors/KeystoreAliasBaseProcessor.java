package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;
import com.wm.util.Values;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Keystore and truststore configs: one file per store alias in config/keystores, whose field
 * "configXML" holds the store's XML (a root element around a keystore or truststore element).
 * Keys are "alias.setting[...]"; each is applied to its store's XML, and each store that changed
 * is written back.
 */
public abstract class KeystoreAliasBaseProcessor extends XMLCoderDynamicVariablesProcessor
{
	static final String KEYSTORE_FOLDER = "keystores"; //$NON-NLS-1$
	static final String XML_FIELD = "configXML"; //$NON-NLS-1$

	static class KeystoreAliasConfig
	{
		File cfgFile;
		Values values;
		Document nestedXML;
		boolean changed;
	}

	protected Map<String, KeystoreAliasConfig> ksConfigs = new LinkedHashMap<String, KeystoreAliasConfig>();

	/** The store file name for a key. */
	abstract String fileNameFromKey(String key);

	abstract void applyPropertyChange(Document cfgDoc, String propKey, String propValue) throws DynamicVariablesException;

	/** The config of a store that has no file yet. */
	protected abstract IData getXMLDataTemplate() throws DynamicVariablesException;

	/** The store alias: the key up to its first dot. */
	String keystoreAliasFromKey(String key)
	{
		int dot = key.indexOf('.');
		return dot < 0 ? key : key.substring(0, dot);
	}

	public void process(Properties properties) throws DynamicVariablesException
	{
		ksConfigs.clear();
		for (String key : new TreeSet<String>(properties.stringPropertyNames()))
		{
			String alias = keystoreAliasFromKey(key);
			if (!ksConfigs.containsKey(alias))
				ksConfigs.put(alias, load(alias, new File(new File(Server.getConfDir(), KEYSTORE_FOLDER), fileNameFromKey(key))));
			applyPropertyChange(ksConfigs.get(alias).nestedXML, key, properties.getProperty(key));
		}
		for (KeystoreAliasConfig cfg : ksConfigs.values())
		{
			if (!cfg.changed)
				continue;
			try
			{
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
				StringWriter xml = new StringWriter();
				t.transform(new DOMSource(cfg.nestedXML), new StreamResult(xml));
				cfg.values.put(XML_FIELD, xml.toString());
			}
			catch (Exception e)
			{
				throw new DynamicVariablesException(e);
			}
			cfg.cfgFile.getParentFile().mkdirs();
			save(cfg.values, cfg.cfgFile);
		}
	}

	/**
	 * Reads the store's file, or takes the template when there is none; a new store gets the
	 * password handle "wm.security.&lt;type&gt;.&lt;alias&gt;".
	 */
	private KeystoreAliasConfig load(String alias, File file) throws DynamicVariablesException
	{
		KeystoreAliasConfig cfg = new KeystoreAliasConfig();
		cfg.cfgFile = file;
		cfg.values = Values.use(file.exists() ? read(file) : getXMLDataTemplate());
		if (!(cfg.values.get(XML_FIELD) instanceof String))
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(13, new Object[] {file.getName(), XML_FIELD}));
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			cfg.nestedXML = f.newDocumentBuilder().parse(new InputSource(new StringReader((String) cfg.values.get(XML_FIELD))));
		}
		catch (Exception e)
		{
			throw new DynamicVariablesException(file.getName() + ": " + e.getMessage()); //$NON-NLS-1$
		}
		Element store = DOMUtil.getFirstElementByTagName(cfg.nestedXML.getDocumentElement(), getType());
		if (!file.exists() && store != null && store.getAttribute("handle").isEmpty()) //$NON-NLS-1$
			store.setAttribute("handle", "wm.security." + getType() + "." + alias); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return cfg;
	}
}

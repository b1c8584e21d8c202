/*
 * Turns grouped dynamic-variable properties into enable or disable switches for packages. process
 * groups the properties by package name and skips core packages. It also skips any package with no
 * manifest.v3 under the server's packages directory. For the rest, it reads the manifest with an
 * XMLCoder, sets the enabled flag from the group's "enabled" value and writes the manifest back to
 * the same file. Each problem is logged with its own error number and skips only that package.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.util.ISCorePackagesHelper;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Server;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Processor for package manifest
 * 
 */
public class PackageManifestDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	
	private ArrayList<String> corePackages;
	
	/**
	 * Resolved once when the class loads, and each manifest path is built from it as packages dir
	 * / package name / manifest.v3.
	 */
	private static File PACKAGE_ROOT_DIR = null;

	static {
		PACKAGE_ROOT_DIR = Server.getResources().getPackagesDir();		
	}

	/**
	 * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#getType()
	 */ 
	public String getType() {
		return "packages";
	}

	/**
	 * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#process(java.util.Properties)
	 */
	public void process(Properties properties) throws DynamicVariablesException {
		Map<String, Properties> packagesProperties = DynamicVariablesHelper.groupProperties(properties);
		Set<String> packages = packagesProperties.keySet();
		for (String pkg : packages) {
			if(ISCorePackagesHelper.isCorePackage(pkg)) {
				DynamicVariablesLogger.logError(25,pkg);
				continue;
			}
			File pkgManifest = new File(PACKAGE_ROOT_DIR, pkg + File.separator + "manifest.v3");
			if (!pkgManifest.exists()) {
				DynamicVariablesLogger.logError(26, pkg);
				continue;
			}
			Coder coder = new XMLCoder(true);
			try {
				Values manvals = coder.readFromFile(pkgManifest);
				Manifest manifest = new Manifest(manvals);
				Properties enableProp = packagesProperties.get(pkg);
				String enable = enableProp.getProperty("enabled", "");
				// Only "true" or "false", in any letter case, get past this check. A missing
				// property reads as "" and is logged as error 27, as is a value such as "yes", and
				// the manifest is left unwritten.
				if(!enable.equalsIgnoreCase("true") && !enable.equalsIgnoreCase("false")) {
					DynamicVariablesLogger.logError(27, new Object[]{pkg, enable});
					continue;
				}
				// new Boolean parses the text without regard to case, so "TRUE" sets the flag to
				// true.
				manifest.setEnabled(new Boolean(enable));
				try {
					coder.writeToFile(pkgManifest, manifest.getValues());
				} catch (Exception e) {
					// A failed write is logged as error 28, and the loop moves on to the next
					// package.
					DynamicVariablesLogger.logError(28, new Object[]{pkg, e.getMessage()});
				}
			} catch (IOException e) {
				DynamicVariablesLogger.logError(29, new Object[]{pkg, e.getMessage()});
			} catch (InvalidDatatypeException ide) {
				DynamicVariablesLogger.logError(30, new Object[]{pkg, ide.getMessage()});
			}
		}
	}

	/**
	 * @see com.zallador.is.dynamicvariables.processors.IDataXMLCoderDynamicVariablesProcessor#getPasswordFields()
	 */
	protected Properties getPasswordFields(){
		// No manifest field is treated as a password.
		return new Properties();
	}
	
	/**
	 * @see com.zallador.is.dynamicvariables.DynamicVariablesProcessor#getTemplateProperties()
	 */
	public Properties getTemplateProperties() {
		return new Properties();
	}

}

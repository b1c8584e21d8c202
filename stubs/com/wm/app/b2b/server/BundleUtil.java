// Stand-in for the server's BundleUtil: message bundles and their formatted texts.
package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleUtil {
	/** The bundle, or null when it is missing. */
	public static ResourceBundle getBundle(String name) {
		try {
			return ResourceBundle.getBundle(name);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static String getString(ResourceBundle bundle, String key) {
		return getString(bundle, key, null);
	}

	/** The key's text with {0}, {1}... filled from args; the key and args when the text is missing. */
	public static String getString(ResourceBundle bundle, String key, Object[] args) {
		if (bundle == null || !bundle.containsKey(key))
			return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
		String text = bundle.getString(key);
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}

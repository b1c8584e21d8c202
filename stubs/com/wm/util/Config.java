// Stand-in for the server's Config: settings are JVM system properties; the default comes first.
package com.wm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Config {
	public static String getProperty(String def, String key) {
		return System.getProperty(key, def);
	}

	public static int getIntProperty(int def, String key) {
		try {
			return Integer.parseInt(System.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean getBooleanProperty(boolean def, String key) {
		String v = System.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public static InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLoopbackAddress();
	}
}

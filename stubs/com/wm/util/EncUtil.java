// Stand-in for the server's EncUtil: the server's character encoding (setting watt.server.netEncoding, default UTF-8).
package com.wm.util;

public class EncUtil {
	public static String getNetEncoding() {
		return Config.getProperty("UTF-8", "watt.server.netEncoding");
	}
}

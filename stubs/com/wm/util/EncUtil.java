// Stand-in for the server's EncUtil: the server's character encoding (setting watt.server.netEncoding, default UTF-8).
package com.wm.util;

import java.nio.charset.Charset;

public class EncUtil {
	public static String getNetEncoding() {
		return Config.getProperty("UTF-8", "watt.server.netEncoding");
	}

	/** The bytes of text that came over the wire (an HTTP request line), in the server's encoding. */
	public static byte[] getNetBytes(String s) {
		return s.getBytes(Charset.forName(getNetEncoding()));
	}
}

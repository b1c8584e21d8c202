// Stand-in for the server's EncUtil: encodings of the wire.
package com.wm.util;

import java.nio.charset.StandardCharsets;

public class EncUtil {
	/** The bytes of text that came over the wire as ISO-8859-1 (an HTTP request line). */
	public static byte[] getNetBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}

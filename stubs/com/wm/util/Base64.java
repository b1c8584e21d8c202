// Stand-in for the server's Base64: standard base64 over java.util.Base64; line breaks and spaces in the input are ignored.
package com.wm.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
	/** Throws IllegalArgumentException on text that is not base64. */
	public static byte[] decode(byte[] in) {
		String s = new String(in, StandardCharsets.ISO_8859_1).replaceAll("\\s", "");
		return java.util.Base64.getDecoder().decode(s);
	}

	public static byte[] encode(byte[] in) {
		return java.util.Base64.getEncoder().encode(in);
	}
}

// Stand-in for the server's EncodeURL: undoes URL percent-escapes.
package com.wm.net;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class EncodeURL {
	/**
	 * Each %XX becomes its byte, the bytes are read as UTF-8. A "%" not followed by two hex digits
	 * stays as it is; "+" stays a plus.
	 */
	public static String unescape(byte[] in) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		for (int i = 0; i < in.length; i++) {
			int hi = i + 2 < in.length && in[i] == '%' ? Character.digit(in[i + 1], 16) : -1;
			int lo = hi < 0 ? -1 : Character.digit(in[i + 2], 16);
			if (lo < 0) {
				out.write(in[i]);
			} else {
				out.write(hi * 16 + lo);
				i += 2;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}

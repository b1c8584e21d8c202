// Stand-in for the server's PasswordUtil: stored passwords are "{SHA-256}" or "{SHA-512}" and the Base64 digest.
package com.wm.security;

import com.wm.app.b2b.server.Credential;

import java.security.MessageDigest;
import java.security.Provider;
import java.util.Base64;

public class PasswordUtil {
	/** True for a value already in a stored form: a known prefix and a Base64 digest of its length. */
	public static boolean isPasswordSupported(String value) {
		for (String[] form : new String[][] { { "{SHA-256}", "32" }, { "{SHA-512}", "64" } }) {
			if (value != null && value.startsWith(form[0])) {
				try {
					return Base64.getDecoder().decode(value.substring(form[0].length())).length == Integer.parseInt(form[1]);
				} catch (IllegalArgumentException e) {
					return false;
				}
			}
		}
		return false;
	}

	/** Credential.HASH and the Base64 SHA-256 digest of input in that encoding; the same input gives the same hash. */
	public static String getPasswordHash(String input, String encoding, Provider provider) throws Exception {
		MessageDigest md = provider == null ? MessageDigest.getInstance("SHA-256") : MessageDigest.getInstance("SHA-256", provider);
		return Credential.HASH + Base64.getEncoder().encodeToString(md.digest(input.getBytes(encoding)));
	}
}

// Stand-in for the server's Credential: the prefix of a stored password hash.
package com.wm.app.b2b.server;

public class Credential {
	public static final String HASH = "{SHA-256}";
}

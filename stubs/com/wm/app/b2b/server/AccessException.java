// Stand-in for the server's AccessException: a request refused before any service runs; the host answers with an HTTP status.
package com.wm.app.b2b.server;

public class AccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public AccessException(String msg) {
		super(msg);
	}
}

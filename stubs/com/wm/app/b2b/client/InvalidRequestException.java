// Stand-in for the server's client-side InvalidRequestException: a request naming something that does not exist.
package com.wm.app.b2b.client;

public class InvalidRequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidRequestException(String msg) {
		super(msg);
	}
}

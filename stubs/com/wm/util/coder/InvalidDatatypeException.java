// Stand-in for the server's InvalidDatatypeException: data a coder cannot decode.
package com.wm.util.coder;

public class InvalidDatatypeException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDatatypeException(String msg) {
		super(msg);
	}
}

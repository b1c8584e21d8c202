// Stand-in for the server's InvalidDatatypeException: data a coder cannot decode or rebuild.
package com.wm.util.coder;

public class InvalidDatatypeException extends Exception {
	public InvalidDatatypeException(String message) {
		super(message);
	}
}

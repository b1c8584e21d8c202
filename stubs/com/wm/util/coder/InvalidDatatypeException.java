// Stand-in for the server's InvalidDatatypeException: a coded file holds something the coder cannot rebuild.
package com.wm.util.coder;

public class InvalidDatatypeException extends Exception {
	public InvalidDatatypeException(String message) {
		super(message);
	}
}

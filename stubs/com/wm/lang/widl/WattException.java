// Stand-in for the server's WattException: the base of its XML and data-binding errors.
package com.wm.lang.widl;

public class WattException extends Exception {
	private static final long serialVersionUID = 1L;

	public WattException(String msg) {
		super(msg);
	}

	/** The message without the exception's class name. */
	public String getMsgOnly() {
		return getMessage();
	}
}

// Stand-in for the server's WattReferenceException: an object given to a binding is not what it must be.
package com.wm.lang.widl;

public class WattReferenceException extends WattException {
	private static final long serialVersionUID = 1L;

	public WattReferenceException(String msg) {
		super(msg);
	}
}

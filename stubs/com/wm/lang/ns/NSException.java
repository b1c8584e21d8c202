// Stand-in for the server's NSException: a namespace operation failed.
package com.wm.lang.ns;

public class NSException extends Exception {
	public NSException(String message) {
		super(message);
	}
}

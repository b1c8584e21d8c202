// Stand-in for the server's ServiceException: the checked failure of a service; built from a cause, it takes the cause's message.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException() {
	}

	public ServiceException(String msg) {
		super(msg);
	}

	public ServiceException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}

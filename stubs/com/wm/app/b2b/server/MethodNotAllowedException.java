// Stand-in for the server's MethodNotAllowedException: the path exists but not for this method (405).
package com.wm.app.b2b.server;

public class MethodNotAllowedException extends AccessException {
	private static final long serialVersionUID = 1L;

	public MethodNotAllowedException() {
		super("Method Not Allowed");
	}
}

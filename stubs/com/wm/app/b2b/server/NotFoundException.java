// Stand-in for the server's NotFoundException: no resource at the requested path (404).
package com.wm.app.b2b.server;

public class NotFoundException extends AccessException {
	private static final long serialVersionUID = 1L;

	public NotFoundException() {
		super("Not Found");
	}
}

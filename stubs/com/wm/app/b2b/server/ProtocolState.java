// Stand-in for the server's ProtocolState: the protocol side of a request, here only the port it came in on.
package com.wm.app.b2b.server;

import com.wm.util.Config;

public class ProtocolState {
	private final int localPort = Config.getIntProperty(5555, "watt.server.port");

	/** The server port the request came in on (setting watt.server.port, default 5555). */
	public int getLocalPort() {
		return localPort;
	}
}

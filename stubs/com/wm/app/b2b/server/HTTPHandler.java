// Stand-in for the server's HTTPHandler: serves the HTTP requests of one URL directive.
package com.wm.app.b2b.server;

import java.io.IOException;

public interface HTTPHandler {
	/** Serves the request; the response is left in the state for the listener to write. */
	boolean process(ProtocolState state) throws IOException, AccessException;
}

// Stand-in for the server's DataProcessor: call-backs that shape a service's input before and its output after an HTTP invoke.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public interface DataProcessor {
	Values massageInput(Values in, NSName svcName, ProtocolState state, ContentHandler cHandler)
			throws AccessException, ServiceException;

	Values massageOutput(Values out, NSName svcName, ProtocolState state) throws AccessException, ServiceException;
}

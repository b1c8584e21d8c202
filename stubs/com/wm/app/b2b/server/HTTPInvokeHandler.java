// Stand-in for the server's HTTPInvokeHandler: invokes one service for an HTTP request and leaves status, fields and body in the ProtocolState.
package com.wm.app.b2b.server;

import com.zallador.is.rest.RequestUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class HTTPInvokeHandler {
	/**
	 * Decodes the body with cHandler, lets dp build the service input, invokes svcName (the state is
	 * reachable through InvokeState, so the service may set the status), lets dp shape the output and
	 * records it as the response body encoded for the type RequestUtil.getAcceptType picks, the one the
	 * output was shaped for (none for HEAD or empty output).
	 * A malformed body gives 400; any other failure keeps an error status already set, else 500, and
	 * gives its message as plain text. AccessExceptions (404, 405) go to the listener.
	 */
	public boolean _process(ProtocolState state, ContentHandler cHandler, NSName svcName, DataProcessor dp)
			throws IOException, AccessException {
		InvokeState.getCurrentState().setProtocolInfo(state);
		boolean head = "HEAD".equals(state.getRequestTypeAsString());
		try {
			Values in;
			try {
				in = cHandler.decode(state.getRequestBody());
			} catch (InvalidDatatypeException e) {
				state.setResponse(400, HTTPMessages.getClientMessage("30"));
				throw e;
			}
			Values svcIn = dp.massageInput(in, svcName, state, cHandler);
			Values res = dp.massageOutput(Values.use(Service.doInvoke(svcName, svcIn)), svcName, state);
			if (res != null && !res.isEmpty() && !head) {
				String type = RequestUtil.getAcceptType(state);
				state.setResponseBody(ServerAPI.getContentHandler(type).encode(res), type);
			}
		} catch (AccessException e) {
			throw e;
		} catch (Exception e) {
			if (state.getResponseCode() < 400)
				state.setResponse(500, HTTPMessages.getClientMessage("1"));
			String msg = e.getMessage() != null ? e.getMessage() : state.getResponseMessage();
			state.setResponseBody(head ? null : msg.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		}
		return true;
	}
}

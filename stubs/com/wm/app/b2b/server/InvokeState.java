// Stand-in for the server's InvokeState: the state of the invocation running on this thread.
package com.wm.app.b2b.server;

public class InvokeState {
	private static final ThreadLocal<InvokeState> current = ThreadLocal.withInitial(InvokeState::new);

	private final Object protocolInfo = new ProtocolState();

	/** Never null. */
	public static InvokeState getCurrentState() {
		return current.get();
	}

	/** The thread's protocol state; outside an HTTP request, one of the server's own port. */
	public Object getProtocolInfoIf() {
		return protocolInfo;
	}
}

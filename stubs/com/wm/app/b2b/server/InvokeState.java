// Stand-in for the server's InvokeState: the state of the invocation running on the current thread.
package com.wm.app.b2b.server;

public class InvokeState {
	private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);
	private ProtocolState protocolState;

	/** The current thread's state; created on first use, never null. */
	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	/** Gives the current thread a fresh state for the request the listener is about to handle. */
	public static InvokeState begin(ProtocolState state) {
		InvokeState s = new InvokeState();
		s.protocolState = state;
		CURRENT.set(s);
		return s;
	}

	/** Drops the current thread's state once the request is answered. */
	public static void end() {
		CURRENT.remove();
	}

	public void setFromOpenAPI(boolean fromOpenAPI) {
	}

	/** The request being served on this thread; outside a request, one on the server's own port. */
	public ProtocolState getProtocolInfoIf() {
		return protocolState != null ? protocolState : new ProtocolState();
	}

	public void setProtocolInfo(ProtocolState state) {
		protocolState = state;
	}
}

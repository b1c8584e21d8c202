// Stand-in for the server's MessagingLogger: numbered messaging trace entries, one line each on standard error.
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.util.Config;

import java.util.Arrays;

public class MessagingLogger {
	/** Trace is on with setting watt.server.messaging.trace; every entry is written only then. */
	public boolean isLoggable() {
		return Config.getBooleanProperty(false, "watt.server.messaging.trace");
	}

	public void logTrace(int id, String alias, String trigger, String[] args) {
		write("TRACE", id, alias, null, null, trigger, args);
	}

	public void logInfo(int id, String alias, String trigger, String[] args) {
		write("INFO", id, alias, null, null, trigger, args);
	}

	public void logInfoWithoutUUID(int id, String alias, String destination, String jmsMessageId, String trigger, String[] args) {
		write("INFO", id, alias, destination, jmsMessageId, trigger, args);
	}

	public void logTraceWithoutUUID(int id, String alias, String destination, String jmsMessageId, String trigger, String[] args) {
		write("TRACE", id, alias, destination, jmsMessageId, trigger, args);
	}

	private void write(String level, int id, String alias, String destination, String messageId, String trigger, String[] args) {
		if (isLoggable())
			System.err.println("[MSG." + id + "] " + level + " alias=" + alias + " trigger=" + trigger
					+ (destination == null ? "" : " destination=" + destination + " messageID=" + messageId) + " " + Arrays.toString(args));
	}
}

// Stand-in for the server's JournalLogger: each entry is one line on standard error.
package com.wm.util;

import java.util.Arrays;

public class JournalLogger {
	public static void log(int msg, int facility, Object... args) {
		write("LOG", msg, facility, args);
	}

	public static void logError(int msg, int facility, Object... args) {
		write("ERROR", msg, facility, args);
	}

	public static void logWarning(int msg, int facility, Object... args) {
		write("WARN", msg, facility, args);
	}

	public static void logInfo(int msg, int facility, Object... args) {
		write("INFO", msg, facility, args);
	}

	public static void logDebug(int msg, int facility, Object... args) {
		if (Boolean.getBoolean("watt.debug"))
			write("DEBUG", msg, facility, args);
	}

	public static void logDebugPlus(int level, int msg, int facility, Object... args) {
		logDebug(msg, facility, args);
	}

	private static void write(String level, int msg, int facility, Object[] args) {
		System.err.println("[" + facility + "." + msg + "] " + level + " " + Arrays.deepToString(args));
	}
}

// Stand-in for the server's Statistics: the stats log file limit and the system-error counters.
package com.wm.app.b2b.server.stats;

import com.wm.util.Config;

public class Statistics {
	/** Stats log files to keep, counting the active one; zero or less turns pruning off. */
	public static int maxFiles = Config.getIntProperty(0, "watt.server.stats.logFilesToKeep");

	public static int sysErrors;

	public static void clearSysErrors() {
		sysErrors = 0;
	}
}

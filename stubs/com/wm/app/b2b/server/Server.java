// Stand-in for the server's Server: the server root is JVM property server.root (default: the working directory).
package com.wm.app.b2b.server;

import java.io.File;

public class Server {
	/** The server's config and packages locations. */
	public static class Resources {
		public File getConfigFile(String name) {
			return new File(getConfDir(), name);
		}

		public File getPackagesDir() {
			return new File(getRoot(), "packages");
		}
	}

	public static File getRoot() {
		return new File(System.getProperty("server.root", "."));
	}

	/** The log directory: setting watt.server.logDir, else logs/ under the server root. */
	public static File getLogDir() {
		String dir = System.getProperty("watt.server.logDir");
		return dir != null ? new File(dir) : new File(getRoot(), "logs");
	}

	public static File getConfDir() {
		return new File(getRoot(), "config");
	}

	public static Resources getResources() {
		return new Resources();
	}

	/** Writes to the server error log, here standard error. */
	public static void logError(Throwable t) {
		System.err.println("[server] ERROR " + t);
	}
}

// Stand-in for the server's password manager (PasswordMgr): handle to password, kept in <server root>/config/passman.properties.
package com.wm.security;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PasswordMgr {
	private static File file() {
		return new File(Server.getConfDir(), "passman.properties");
	}

	private static Properties load() throws IOException {
		Properties p = new Properties();
		if (file().exists())
			try (Reader r = new FileReader(file(), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		return p;
	}

	/** Stores password under handle; a null password removes the handle. */
	public static synchronized void storePassword(String handle, String password) throws IOException {
		Properties p = load();
		if (password == null)
			p.remove(handle);
		else
			p.setProperty(handle, password);
		file().getParentFile().mkdirs();
		try (Writer w = new FileWriter(file(), StandardCharsets.UTF_8)) {
			p.store(w, "handle=password");
		}
	}

	public static synchronized String retrievePassword(String handle) throws IOException {
		return load().getProperty(handle);
	}
}

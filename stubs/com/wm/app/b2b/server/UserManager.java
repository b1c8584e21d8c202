// Stand-in for the server's UserManager: writes the users file of a server that has none yet.
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;

public class UserManager {
	/** Writes usersFile with no users and the groups Everybody and Administrators. */
	public static void initOffline(File usersFile) throws Exception {
		Values groups = new Values();
		for (String g : new String[] { "Everybody", "Administrators" })
			groups.put(g, new Group(g));
		Values v = new Values();
		v.put("users", new Values());
		v.put("groups", groups);
		usersFile.getAbsoluteFile().getParentFile().mkdirs();
		new XMLCoder(true).writeToFile(usersFile, v);
	}
}

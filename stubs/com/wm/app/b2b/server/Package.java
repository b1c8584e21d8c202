// Stand-in for the server's Package: a package that owns namespace folders and nodes.
package com.wm.app.b2b.server;

public class Package {
	private final String name;

	public Package(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

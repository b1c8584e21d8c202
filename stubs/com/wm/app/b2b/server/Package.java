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

	/** The package's store, under packages/ of the server root. */
	public PackageStore getStore() {
		return new PackageStore(new java.io.File(Server.getResources().getPackagesDir(), name));
	}
}

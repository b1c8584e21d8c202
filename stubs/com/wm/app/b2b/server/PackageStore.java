// Stand-in for the server's PackageStore: where a package's nodes lie on disk.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.io.File;

public class PackageStore {
	private final File nsDir;

	public PackageStore(File packageDir) {
		nsDir = new File(packageDir, "ns");
	}

	/** The node's directory: ns/ of the package, then one directory per folder and the node's own. */
	public File getNodePath(NSName name) {
		return new File(nsDir, name.getFullName().replace('.', File.separatorChar).replace(':', File.separatorChar));
	}
}

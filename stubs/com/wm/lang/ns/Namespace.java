// Stand-in for the server's lang Namespace: the node lookups every namespace answers.
package com.wm.lang.ns;

public abstract class Namespace {
	/** The node of that name, or null. */
	public abstract NSNode getNode(NSName name);

	/** True for a node or a folder of that name. */
	public abstract boolean nodeExists(NSName name);
}

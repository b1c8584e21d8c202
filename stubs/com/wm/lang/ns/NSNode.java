// Stand-in for the server's NSNode: a namespace node with its name, package and node definition.
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;
import com.wm.util.Values;

public abstract class NSNode {
	protected Namespace ns;
	private NSName nsName;
	private Package pkg;

	public NSName getNSName() {
		return nsName;
	}

	public void setNSName(NSName nsName) {
		this.nsName = nsName;
	}

	public Package getPackage() {
		return pkg;
	}

	public void setPackage(Package pkg) {
		this.pkg = pkg;
	}

	/** The node type: names the factory that rebuilds the node from its definition. */
	public abstract String getNodeType();

	/** The node type with the subtype its definition names ("node_subtype"), if any. */
	public NSType getNodeTypeObj() {
		return new NSType(getNodeType(), getAsData().getString("node_subtype"));
	}

	/** The node definition: name, package name and node type; subclasses add their own entries. */
	public Values getAsData() {
		Values v = new Values();
		v.put("node_nsName", nsName);
		v.put("node_pkg", pkg == null ? null : pkg.getName());
		v.put("node_type", getNodeType());
		return v;
	}
}

// Stand-in for the server's NSType: a node's type and, for descriptors, its subtype.
package com.wm.lang.ns;

public class NSType {
	private final String type, subType;

	public NSType(String type, String subType) {
		this.type = type;
		this.subType = subType == null ? "" : subType;
	}

	/** The subtype (e.g. "openAPIProvider"), or "" when the node has none. */
	public String getSubType() {
		return subType;
	}

	@Override
	public String toString() {
		return type;
	}
}

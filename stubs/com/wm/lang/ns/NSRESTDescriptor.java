// Stand-in for the server's NSRESTDescriptor: a REST descriptor of any other kind; it keeps the node subtype it was made with.
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.util.Values;

public class NSRESTDescriptor extends APIDescriptor {
	protected NSRESTDescriptor(Namespace ns, String subtype, IData nodeDef) {
		super(ns, subtype, nodeDef);
	}

	/** Subtype restDescriptor when the definition names none. */
	public static NSRESTDescriptor create(Namespace ns, IData nodeDef) {
		String subtype = nodeDef == null ? null : Values.use(nodeDef).getString("node_subtype");
		return new NSRESTDescriptor(ns, subtype == null ? "restDescriptor" : subtype, nodeDef);
	}
}

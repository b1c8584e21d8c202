// Stand-in for the server's NSRESTV2Descriptor: a version 2 REST descriptor.
package com.wm.lang.ns;

import com.wm.data.IData;

public class NSRESTV2Descriptor extends NSRESTDescriptor {
	protected NSRESTV2Descriptor(Namespace ns, IData nodeDef) {
		super(ns, "restv2Descriptor", nodeDef);
	}

	public static NSRESTV2Descriptor create(Namespace ns, IData nodeDef) {
		return new NSRESTV2Descriptor(ns, nodeDef);
	}
}

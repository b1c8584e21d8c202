// Stand-in for the server's NSRESTConsumerDescriptor: a REST consumer descriptor.
package com.wm.lang.ns;

import com.wm.data.IData;

public class NSRESTConsumerDescriptor extends NSRESTDescriptor {
	protected NSRESTConsumerDescriptor(Namespace ns, IData nodeDef) {
		super(ns, "consumerDescriptor", nodeDef);
	}

	public static NSRESTConsumerDescriptor create(Namespace ns, IData nodeDef) {
		return new NSRESTConsumerDescriptor(ns, nodeDef);
	}
}

// Stand-in for the server's NodeFactory: rebuilds a namespace node of one node type from its node definition.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public interface NodeFactory {
	NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef);
}

/*
 * Turns a stored node definition into a REST descriptor node by choosing the descriptor kind from
 * its "node_subtype" value, creating it in the current namespace, and then binding it to the given
 * package and name.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.util.Values;

public class NSRESTDescriptorFactory implements NodeFactory{

    @Override
    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef){
        // A missing definition yields no node rather than an error.
        if(nodeDef == null) return null;
        String nodeSubType = nodeDef.getString("node_subtype");
        NSNode nsNode = null;
        switch(nodeSubType){
		    case "restv2Descriptor":
		        nsNode = (NSNode) NSRESTV2Descriptor.create(Namespace.current(), nodeDef);
		        break;
		    case "consumerDescriptor":
		        nsNode = (NSNode) NSRESTConsumerDescriptor.create(Namespace.current(), nodeDef);
		        break;
			case "openAPIProvider":
		        nsNode = (NSNode) NSProviderDescriptor.create(Namespace.current(), nodeDef);
		        break;
		    // Any subtype not matched above, such as an unrecognized value, falls back to the
		    // plain REST descriptor.
		    default:
		        nsNode = (NSNode) NSRESTDescriptor.create(Namespace.current(), nodeDef);
		        break;
		}
        // Package and name are set after creation, so each branch gets the same binding.
        nsNode.setPackage(pkg);
        nsNode.setNSName(name);
        return nsNode;
    }
}

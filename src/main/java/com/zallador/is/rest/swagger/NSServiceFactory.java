package com.zallador.is.rest.swagger;

import com.wm.app.b2b.server.NodeFactory;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

/**
 * Makes service nodes: empty ones for the builders, and copies from a node definition for the
 * namespace, where it is the factory of node type "service".
 */
public class NSServiceFactory implements NodeFactory {

	private static final NSServiceFactory instance = new NSServiceFactory();

	static {
		Namespace.registerFactory("service", instance);
	}

	public static NSServiceFactory getInstance() {
		return instance;
	}

	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		NSService svc = nodeDef == null ? new NSService(Namespace.current()) : NSService.create(Namespace.current(), nodeDef);
		svc.setPackage(pkg);
		svc.setNSName(name);
		return svc;
	}
}

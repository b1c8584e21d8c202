// Stand-in for the server's NSRESTResource: a REST resource node, the operations of a group of URL templates.
package com.wm.lang.ns;

import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class NSRESTResource extends NSNode {
	private final List<ResourceOperation> operations = new ArrayList<>();

	public NSRESTResource(Namespace ns) {
		this.ns = ns;
	}

	public List<ResourceOperation> getOperations() {
		return operations;
	}

	@Override
	public String getNodeType() {
		return "restResource";
	}

	@Override
	public Values getAsData() {
		Values v = super.getAsData();
		v.put("operations", new ArrayList<>(operations));
		return v;
	}

	/** Rebuilds a resource from getAsData(); name and package are left to the caller. */
	@SuppressWarnings("unchecked")
	public static NSRESTResource create(Namespace ns, Values def) {
		NSRESTResource resource = new NSRESTResource(ns);
		resource.operations.addAll((List<ResourceOperation>) def.get("operations"));
		return resource;
	}
}

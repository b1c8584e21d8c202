// Stand-in for the server's APIDescriptor: a REST API descriptor node; its properties travel in its node definition.
package com.wm.lang.ns.openapi;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class APIDescriptor extends NSNode {
	/** The node type of every descriptor; node_subtype tells the kinds apart. */
	public static final String NODE_TYPE = "restDescriptor";
	private static final List<String> NODE_KEYS = Arrays.asList("node_nsName", "node_pkg", "node_type", "LOCK_REQUIRED");

	/** The descriptor's own entries of its node definition (node_subtype and the properties). */
	protected final Values props = new Values();

	/**
	 * Takes name, package and properties from the definition; top-level maps and lists are copied,
	 * so a copy of the node does not share them with the original.
	 */
	protected APIDescriptor(Namespace ns, String subtype, IData nodeDef) {
		this.ns = ns;
		props.put("node_subtype", subtype);
		Values def = Values.use(nodeDef);
		if (def == null)
			return;
		Object name = def.get("node_nsName");
		setNSName(name instanceof NSName ? (NSName) name : NSName.create((String) name));
		if (def.getString("node_pkg") != null)
			setPackage(com.wm.app.b2b.server.ns.Namespace.current().getPackage(def.getString("node_pkg")));
		for (Enumeration<String> keys = def.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			Object value = def.get(key);
			if (!NODE_KEYS.contains(key) && !key.equals("node_subtype"))
				props.put(key, value instanceof Map ? new LinkedHashMap<>((Map<?, ?>) value)
						: value instanceof List ? new ArrayList<>((List<?>) value) : value);
		}
	}

	@Override
	public String getNodeType() {
		return NODE_TYPE;
	}

	@Override
	public Values getAsData() {
		Values v = super.getAsData();
		v.copyFrom(props);
		return v;
	}

	@SuppressWarnings("unchecked")
	protected <T> T get(String key) {
		return (T) props.get(key);
	}

	public void setSourceUri(String sourceUri) {
		props.put("sourceUri", sourceUri);
	}

	/** Where the descriptor's document was read from. */
	public String getSwaggerUrl() {
		return props.getString("swaggerUrl");
	}

	public void setSwaggerUrl(String swaggerUrl) {
		props.put("swaggerUrl", swaggerUrl);
	}
}

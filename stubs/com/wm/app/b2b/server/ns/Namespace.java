// Stand-in for the server's Namespace: the one in-memory namespace of the JVM with its packages, folders and nodes.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.NSRESTDescriptorFactory;
import com.wm.app.b2b.server.NodeFactory;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.util.Values;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Namespace extends com.wm.lang.ns.Namespace {
	private static final Namespace current = new Namespace();
	/** Node type -> the factory that rebuilds nodes of that type from their node definition. */
	private static final Map<String, NodeFactory> factories = new ConcurrentHashMap<>();

	private final Map<String, Package> packages = new LinkedHashMap<>();
	/** Folder full name -> its package. */
	private final Map<String, Package> folders = new LinkedHashMap<>();
	/** Node full name -> node. */
	private final Map<String, NSNode> nodes = new LinkedHashMap<>();

	static {
		registerFactory("record", named(def -> NSField.create(current, def)));
		registerFactory("restResource", named(def -> NSRESTResource.create(current, def)));
		// REST descriptors of every node_subtype.
		registerFactory(APIDescriptor.NODE_TYPE, new NSRESTDescriptorFactory());
		// The built-in services that save a node from its node definition (getAsData()).
		Service.register("wm.server.ns:makeNode", in -> current.saveNode(in, false));
		Service.register("wm.server.ns:putNode", in -> current.saveNode(in, true));
	}

	private Namespace() {
	}

	public static Namespace current() {
		return current;
	}

	/** A factory that makes the node from its definition and gives it the package and name. */
	private static NodeFactory named(Function<Values, NSNode> make) {
		return (pkg, name, def) -> {
			NSNode node = make.apply(def);
			node.setPackage(pkg);
			node.setNSName(name);
			return node;
		};
	}

	public static void registerFactory(String nodeType, NodeFactory factory) {
		factories.put(nodeType, factory);
	}

	/** The service of that name, or null. */
	public static NSService getService(NSName name) {
		NSNode node = name == null ? null : current.getNode(name);
		return node instanceof NSService ? (NSService) node : null;
	}

	/** The package of that name; a package is made on first use. */
	public synchronized Package getPackage(String name) {
		return name == null ? null : packages.computeIfAbsent(name, Package::new);
	}

	@Override
	public synchronized NSNode getNode(NSName name) {
		return nodes.get(name.getFullName());
	}

	@Override
	public synchronized boolean nodeExists(NSName name) {
		return name != null && (nodes.containsKey(name.getFullName()) || folders.containsKey(name.getFullName()));
	}

	/** Makes the folder "a.b.c" and each missing parent in the package; existing folders stay. */
	public synchronized void createFolder(Package pkg, String folder) {
		int dot = -1;
		do {
			dot = folder.indexOf('.', dot + 1);
			folders.putIfAbsent(dot < 0 ? folder : folder.substring(0, dot), pkg);
		} while (dot >= 0);
	}

	/** Stores the node under its name (replacing one of that name), making its folder if missing. */
	public synchronized void putNode(NSNode node) {
		String full = node.getNSName().getFullName();
		int colon = full.indexOf(':');
		if (colon > 0)
			createFolder(node.getPackage(), full.substring(0, colon));
		nodes.put(full, node);
	}

	/**
	 * Deletes the node, or the folder with everything under it, when it belongs to the package (any
	 * package when pkgName is null). Returns whether anything was deleted.
	 */
	public synchronized boolean deleteNode(String pkgName, NSName name) {
		String full = name.getFullName();
		boolean deleted = nodes.keySet().removeIf(k -> inPackage(nodes.get(k).getPackage(), pkgName)
				&& (k.equals(full) || k.startsWith(full + ":") || k.startsWith(full + ".")));
		return folders.keySet().removeIf(k -> inPackage(folders.get(k), pkgName)
				&& (k.equals(full) || k.startsWith(full + "."))) || deleted;
	}

	private static boolean inPackage(Package pkg, String pkgName) {
		return pkgName == null || pkg != null && pkg.getName().equals(pkgName);
	}

	/**
	 * makeNode (replace false) and putNode (replace true): rebuilds the node from its definition by
	 * the factory of its node_type and stores it. makeNode fails when the node exists, putNode when
	 * it does not.
	 */
	private synchronized IData saveNode(IData in, boolean replace) throws NSException {
		Values def = Values.use(in);
		Object n = def.get("node_nsName");
		NSName name = n instanceof NSName ? (NSName) n : NSName.create((String) n);
		String type = def.getString("node_type");
		NodeFactory factory = type == null ? null : factories.get(type);
		if (name == null || factory == null)
			throw new NSException("No node of type " + type + " can be made for " + name);
		if (nodes.containsKey(name.getFullName()) != replace)
			throw new NSException((replace ? "Node does not exist: " : "Node already exists: ") + name);
		putNode(factory.createFromNodeDef(getPackage(def.getString("node_pkg")), name, def));
		return in;
	}

	/** The full names of the folders, then the nodes, under the folder, each in the order made. */
	public synchronized List<String> getNames(String folder) {
		return Stream.concat(folders.keySet().stream(), nodes.keySet().stream())
				.filter(name -> name.startsWith(folder + ".") || name.startsWith(folder + ":")).collect(Collectors.toList());
	}

	/** The node of that full name, or null (also for a null name). */
	public NSNode getNode(String name) {
		return name == null ? null : getNode(NSName.create(name));
	}
}

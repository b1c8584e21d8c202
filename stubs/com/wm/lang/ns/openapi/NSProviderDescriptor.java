// Stand-in for the server's NSProviderDescriptor: the REST API descriptor generated from an OpenAPI document, with its stored source.
package com.wm.lang.ns.openapi;

import com.wm.app.b2b.client.InvalidRequestException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.openapi.models.Info;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.PathItem;
import com.wm.lang.ns.openapi.models.Server;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.lang.ns.rsd.SecurityRequirement;
import com.wm.net.HTTPMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class NSProviderDescriptor extends APIDescriptor {
	/** The file names the document may have in the node's directory. */
	private static final String[] SOURCE_FILES = { "openapi.yaml", "openapi.json" };

	protected NSProviderDescriptor(Namespace ns, IData nodeDef) {
		super(ns, "openAPIProvider", nodeDef);
	}

	/** From node_nsName (an NSName or its text), node_pkg and the entries getAsData() wrote. */
	public static NSProviderDescriptor create(Namespace ns, IData nodeDef) {
		return new NSProviderDescriptor(ns, nodeDef);
	}

	/** The generated nodes, kept for the next refresh. */
	public Map<String, NSName> getGeneratedDoctypes() {
		return get("generatedDoctypes");
	}

	public void setGeneratedDoctypes(Map<String, NSName> doctypes) {
		props.put("generatedDoctypes", doctypes);
	}

	/** Service key "path_METHOD" -> service. */
	public Map<String, NSName> getGeneratedServices() {
		return get("generatedServices");
	}

	public void setGeneratedServices(Map<String, NSName> services) {
		props.put("generatedServices", services);
	}

	public Map<String, NSName> getGeneratedCallbackServices() {
		return get("generatedCallbackServices");
	}

	public void setGeneratedCallbackServices(Map<String, NSName> services) {
		props.put("generatedCallbackServices", services);
	}

	public Map<String, NSName> getGeneratedResources() {
		return get("generatedResources");
	}

	public void setGeneratedResources(Map<String, NSName> resources) {
		props.put("generatedResources", resources);
	}

	public void setResourceGrouping(String grouping) {
		props.put("resourceGrouping", grouping);
	}

	public void setUntitledPrefix(String prefix) {
		props.put("untitledPrefix", prefix);
	}

	public void setVersion(String version) {
		props.put("version", version);
	}

	public void setExtensions(Map<String, Object> extensions) {
		props.put("extensions", extensions);
	}

	public void setInfo(Info info) {
		props.put("info", info);
	}

	/** The live list, or null before the first server. */
	public List<Server> getServers() {
		return get("servers");
	}

	public void addServer(Server server) {
		if (getServers() == null)
			props.put("servers", new ArrayList<Server>());
		getServers().add(server);
	}

	/** URL template -> path item; the live map, never null. */
	public Map<String, PathItem> getPaths() {
		if (get("paths") == null)
			props.put("paths", new LinkedHashMap<String, PathItem>());
		return get("paths");
	}

	public void addPath(String template, PathItem pathItem) {
		getPaths().put(template, pathItem);
	}

	public void setComponents(Components components) {
		props.put("components", components);
	}

	public void setSecurity(List<SecurityRequirement> security) {
		props.put("security", security);
	}

	public void setRestTags(Map<String, RestTag> tags) {
		props.put("restTags", tags);
	}

	public void setRestExternalDoc(RestExternalDoc doc) {
		props.put("restExternalDoc", doc);
	}

	/** The stored document: the openApiContent of the node definition. */
	public OpenAPISource getOpenAPISource() {
		return new OpenAPISource(props.getString("openApiContent"));
	}

	/** Reads the document stored in the node's directory. */
	public void loadOpenAPISource(String nodeDirPath) throws IOException {
		for (String name : SOURCE_FILES) {
			File file = new File(nodeDirPath, name);
			if (file.isFile()) {
				props.put("openApiContent", Files.readString(file.toPath()));
				return;
			}
		}
		throw new FileNotFoundException(nodeDirPath);
	}

	/** The service of the operation that serves the request; see getMatchingOperation. */
	public NSName getMatchingService(String path, HTTPMethod method) throws InvalidRequestException {
		return getMatchingOperation(path, method).getServiceNSName();
	}

	/**
	 * The operation of the path item whose template matches the request path (a trailing '/' on
	 * either is ignored); of several, the template with fewer placeholders, then the longer one, wins. HEAD
	 * without an operation of its own is served by GET. No template matches: InvalidRequestException;
	 * the path item lacks the method: UnsupportedOperationException.
	 */
	public Operation getMatchingOperation(String path, HTTPMethod method) throws InvalidRequestException {
		Map<HTTPMethod, Operation> ops = getMatchingPathItem(path).getOperations();
		Operation op = ops == null ? null : ops.getOrDefault(method, method == HTTPMethod.HEAD ? ops.get(HTTPMethod.GET) : null);
		if (op == null)
			throw new UnsupportedOperationException(method + " " + path);
		return op;
	}

	/** The Allow value for the request path: its methods (HEAD with GET) and OPTIONS, e.g. "GET, HEAD, OPTIONS". */
	public String getAllowedMethodsForRequest(String path, HTTPMethod method) throws InvalidRequestException {
		Map<HTTPMethod, Operation> ops = getMatchingPathItem(path).getOperations();
		return Arrays.stream(HTTPMethod.values())
				.filter(m -> m == HTTPMethod.OPTIONS || ops != null && (ops.containsKey(m) || m == HTTPMethod.HEAD && ops.containsKey(HTTPMethod.GET)))
				.map(Enum::name).collect(Collectors.joining(", "));
	}

	private PathItem getMatchingPathItem(String path) throws InvalidRequestException {
		String best = null;
		for (String template : getPaths().keySet())
			if (Pattern.matches(TemplateTree.getRegularizedTemplate(noTrailingSlash(template)), noTrailingSlash(path))
					&& (best == null || literalFirst(template, best)))
				best = template;
		if (best == null)
			throw new InvalidRequestException("No resource for " + path);
		return getPaths().get(best);
	}

	private static String noTrailingSlash(String path) {
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static boolean literalFirst(String a, String b) {
		long pa = a.chars().filter(c -> c == '{').count(), pb = b.chars().filter(c -> c == '{').count();
		return pa != pb ? pa < pb : a.length() > b.length();
	}
}

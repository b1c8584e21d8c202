// Stand-in for the server's openapi PathItem model: the operations of one URL template (or callback expression).
package com.wm.lang.ns.openapi.models;

import com.wm.net.HTTPMethod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PathItem {
	private String description;
	private String path;
	private String ref;
	private String summary;
	private List<Server> servers;
	private List<Parameter> parameters;
	private Map<HTTPMethod, Operation> operations;
	private Map<String, Object> extentions;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setServers(List<Server> servers) {
		this.servers = servers;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	/** Null until the first operation is added. */
	public Map<HTTPMethod, Operation> getOperations() {
		return operations;
	}

	public void addOperation(HTTPMethod method, Operation operation) {
		if (operations == null)
			operations = new LinkedHashMap<>();
		operations.put(method, operation);
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

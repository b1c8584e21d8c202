// Stand-in for the server's openapi Server model: a server URL with its variables.
package com.wm.lang.ns.openapi.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class Server {
	private String url;
	private String description;
	private Map<String, ServerVariable> variables;
	private Map<String, Object> extentions;

	public Server(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<String, ServerVariable> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, ServerVariable> variables) {
		this.variables = variables;
	}

	public void addVariable(String name, ServerVariable variable) {
		if (variables == null)
			variables = new LinkedHashMap<>();
		variables.put(name, variable);
	}

	public Map<String, Object> getExtentions() {
		return extentions;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

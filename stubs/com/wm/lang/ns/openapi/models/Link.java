// Stand-in for the server's openapi Link model: a link from a response to another operation.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class Link {
	private String description;
	private String operationId;
	private String operationRef;
	private Object requestBody;
	private Map<String, String> parameters;
	private Server server;
	private Map<String, Object> extentions;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public void setOperationRef(String operationRef) {
		this.operationRef = operationRef;
	}

	public void setRequestBody(Object requestBody) {
		this.requestBody = requestBody;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

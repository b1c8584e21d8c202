// Stand-in for the server's openapi Operation model: one method of a path, the service behind it and its request and responses.
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.SecurityRequirement;

import java.util.List;
import java.util.Map;

public class Operation {
	private NSName serviceNSName;
	private final Responses responses;
	private String operationId;
	private boolean deprecated;
	private String description;
	private String summary;
	private NSName resourceNSName;
	private List<Parameter> parameters;
	private RequestBody requestBody;
	private List<Server> servers;
	private List<SecurityRequirement> securityRequirements;
	private RestExternalDoc externalDoc;
	private List<String> tags;
	private String path;
	private Map<String, Callback> callbacks;
	private Map<String, Object> extentions;

	public Operation(NSName service, Responses responses) {
		this.serviceNSName = service;
		this.responses = responses;
	}

	public Responses getResponses() {
		return responses;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setResourceNSName(NSName resourceNSName) {
		this.resourceNSName = resourceNSName;
	}

	public NSName getServiceNSName() {
		return serviceNSName;
	}

	public void setServiceNSName(NSName serviceNSName) {
		this.serviceNSName = serviceNSName;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public RequestBody getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(RequestBody requestBody) {
		this.requestBody = requestBody;
	}

	public void setServers(List<Server> servers) {
		this.servers = servers;
	}

	public void setSecurityRequirements(List<SecurityRequirement> securityRequirements) {
		this.securityRequirements = securityRequirements;
	}

	public void setExternalDoc(RestExternalDoc externalDoc) {
		this.externalDoc = externalDoc;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	/** The URL template (or callback expression) of the operation. */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setCallbacks(Map<String, Callback> callbacks) {
		this.callbacks = callbacks;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}

	public Map<String, Callback> getCallbacks() {
		return callbacks;
	}
}

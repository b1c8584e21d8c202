// Stand-in for the server's openapi Response model: description, content by media type, headers and links.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class Response {
	private String description;
	private Map<String, Content> content;
	private Map<String, Header> headers;
	private Map<String, Link> links;
	private Map<String, Object> extentions;

	public Response(String description) {
		this.description = description;
	}

	public Map<String, Content> getContent() {
		return content;
	}

	public void setContent(Map<String, Content> content) {
		this.content = content;
	}

	public void setHeaders(Map<String, Header> headers) {
		this.headers = headers;
	}

	public void setLinks(Map<String, Link> links) {
		this.links = links;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

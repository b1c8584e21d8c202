// Stand-in for the server's openapi RequestBody model: the request content by media type.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class RequestBody {
	private final Map<String, Content> content;
	private boolean required;
	private String description;
	private Map<String, Object> extentions;

	public RequestBody(Map<String, Content> content) {
		this.content = content;
	}

	/** Keys are the media types as written in the document. */
	public Map<String, Content> getContent() {
		return content;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

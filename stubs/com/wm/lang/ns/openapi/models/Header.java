// Stand-in for the server's openapi Header model: a response or encoding header.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class Header {
	private boolean deprecated;
	private String description;
	private Boolean explode;
	private String style;
	private boolean required;
	private Schema schema;
	private Map<String, Content> content;
	private Map<String, Object> extentions;

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExplode(Boolean explode) {
		this.explode = explode;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public void setContent(Map<String, Content> content) {
		this.content = content;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

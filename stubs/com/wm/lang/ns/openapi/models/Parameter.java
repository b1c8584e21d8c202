// Stand-in for the server's openapi Parameter model: a path, query, header or cookie parameter.
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.RESTParamSourceType;

import java.util.Map;

public class Parameter {
	private final String name;
	private final RESTParamSourceType in;
	private boolean required;
	private boolean allowEmptyValues;
	private boolean allowReserved;
	private boolean deprecated;
	private String description;
	private Boolean explode;
	private String style;
	private Schema schema;
	private Map<String, Content> content;
	private Map<String, Object> extentions;

	public Parameter(String name, RESTParamSourceType in, boolean required) {
		this.name = name;
		this.in = in;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public RESTParamSourceType getSourceType() {
		return in;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setAllowEmptyValues(boolean allowEmptyValues) {
		this.allowEmptyValues = allowEmptyValues;
	}

	public void setAllowReserved(boolean allowReserved) {
		this.allowReserved = allowReserved;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** OpenAPI's defaults when unset: true for style form, false otherwise. */
	public boolean isExplode() {
		return explode != null ? explode : "form".equals(getStyle());
	}

	public void setExplode(Boolean explode) {
		this.explode = explode;
	}

	/** OpenAPI's defaults when unset: form for query and cookie, simple for path and header. */
	public String getStyle() {
		if (style != null)
			return style;
		return in == RESTParamSourceType.QUERY || in == RESTParamSourceType.COOKIE ? "form" : "simple";
	}

	public void setStyle(String style) {
		this.style = style;
	}

	/** Null when the parameter is given as content. */
	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public Map<String, Content> getContent() {
		return content;
	}

	public void setContent(Map<String, Content> content) {
		this.content = content;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

// Stand-in for the server's openapi Schema model: the type of a body or parameter and the signature field it maps to.
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;

import java.util.LinkedHashMap;
import java.util.Map;

public class Schema {
	private String description;
	private String fieldName;
	private ParameterType type;
	private NSName documentRefNSName;
	private int dimension;
	private final Map<String, Schema> properties = new LinkedHashMap<>();

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public ParameterType getType() {
		return type;
	}

	public void setType(ParameterType type) {
		this.type = type;
	}

	public void setDocumentRefNSName(NSName documentRefNSName) {
		this.documentRefNSName = documentRefNSName;
	}

	/** 0 for a single value, 1 for an array. */
	public int getDimension() {
		return dimension;
	}

	public void setDimension(int dimension) {
		this.dimension = dimension;
	}

	public void addProperty(String name, Schema schema) {
		properties.put(name, schema);
	}
}

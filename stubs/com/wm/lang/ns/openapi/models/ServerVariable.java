// Stand-in for the server's openapi ServerVariable model.
package com.wm.lang.ns.openapi.models;

import java.util.List;
import java.util.Map;

public class ServerVariable {
	private String defaultValue;
	private List<String> enumValues;
	private String description;
	private Map<String, Object> extentions;

	public ServerVariable(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ServerVariable(String defaultValue, List<String> enumValues) {
		this.defaultValue = defaultValue;
		this.enumValues = enumValues;
	}

	public String getDefault() {
		return defaultValue;
	}

	public List<String> getEnum() {
		return enumValues;
	}

	public void setEnum(List<String> enumValues) {
		this.enumValues = enumValues;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<String, Object> getExtentions() {
		return extentions;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

// Stand-in for the server's RestTag: a tag of the descriptor.
package com.wm.lang.ns.rsd;

import java.util.Map;

public class RestTag {
	private String name;
	private String description;
	private RestExternalDoc externalDoc;
	private Map<String, Object> extentions;

	public RestTag(String name, String description, RestExternalDoc externalDoc) {
		this.name = name;
		this.description = description;
		this.externalDoc = externalDoc;
	}

	public String getName() {
		return name;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

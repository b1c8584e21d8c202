// Stand-in for the server's RestExternalDoc: an external documentation link of the descriptor.
package com.wm.lang.ns.rsd;

import java.util.Map;

public class RestExternalDoc {
	private String url;
	private String description;
	private Map<String, Object> extentions;

	public RestExternalDoc(String url, String description) {
		this.url = url;
		this.description = description;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

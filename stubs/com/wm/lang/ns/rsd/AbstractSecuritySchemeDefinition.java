// Stand-in for the server's AbstractSecuritySchemeDefinition: base of the descriptor's security schemes.
package com.wm.lang.ns.rsd;

import java.util.Map;

public abstract class AbstractSecuritySchemeDefinition {
	protected String name;
	protected String description;
	protected Map<String, Object> extentions;

	protected AbstractSecuritySchemeDefinition(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

// Stand-in for the server's openapi Callback model: callback expressions and their path items.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class Callback {
	private Map<String, PathItem> expressions;
	private Map<String, Object> extentions;

	public void setExpressions(Map<String, PathItem> expressions) {
		this.expressions = expressions;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}

	public Map<String, PathItem> getExpressions() {
		return expressions;
	}
}

// Stand-in for the server's openapi Responses model: the responses of an operation by status text, and the default.
package com.wm.lang.ns.openapi.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class Responses {
	private Response defaultResponse;
	private Map<String, Response> httpCode;
	private Map<String, Object> extentions;

	public Response getDefault() {
		return defaultResponse;
	}

	public void setDefault(Response defaultResponse) {
		this.defaultResponse = defaultResponse;
	}

	/** Null until the first code is added; keys as written in the document ("200", "2XX", "default"). */
	public Map<String, Response> getHttpCode() {
		return httpCode;
	}

	public void addHttpCode(String code, Response response) {
		if (httpCode == null)
			httpCode = new LinkedHashMap<>();
		httpCode.put(code, response);
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

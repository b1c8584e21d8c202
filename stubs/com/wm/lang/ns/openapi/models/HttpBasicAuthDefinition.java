// Stand-in for the server's HttpBasicAuthDefinition: an HTTP basic security scheme.
package com.wm.lang.ns.openapi.models;

public class HttpBasicAuthDefinition extends HttpDefinition {
	public HttpBasicAuthDefinition(String name, String description) {
		super(TYPE.BASIC, name, description);
	}
}

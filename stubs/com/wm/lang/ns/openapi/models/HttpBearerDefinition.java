// Stand-in for the server's HttpBearerDefinition: an HTTP bearer security scheme with its token format.
package com.wm.lang.ns.openapi.models;

public class HttpBearerDefinition extends HttpDefinition {
	private final String bearerFormat;

	public HttpBearerDefinition(String name, String bearerFormat, String description) {
		super(TYPE.BEARER, name, description);
		this.bearerFormat = bearerFormat;
	}
}

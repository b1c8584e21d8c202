// Stand-in for the server's HttpDigestAuthDefinition: an HTTP digest security scheme.
package com.wm.lang.ns.openapi.models;

public class HttpDigestAuthDefinition extends HttpDefinition {
	public HttpDigestAuthDefinition(String name, String description) {
		super(TYPE.DIGEST, name, description);
	}
}

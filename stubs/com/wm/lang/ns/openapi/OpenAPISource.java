// Stand-in for the server's OpenAPISource: the stored text of a descriptor's OpenAPI document.
package com.wm.lang.ns.openapi;

public class OpenAPISource {
	private final String source;

	public OpenAPISource(String source) {
		this.source = source;
	}

	/** The document text, or null when none is stored. */
	public String getSource() {
		return source;
	}
}

// Stand-in for the server's openapi Encoding model: how one property of a body is encoded.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class Encoding {
	private boolean allowReserved;
	private String style;
	private boolean explode;
	private String contentType;
	private Map<String, Header> headers;
	private Map<String, Object> extentions;

	public void setAllowReserved(boolean allowReserved) {
		this.allowReserved = allowReserved;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setExplode(boolean explode) {
		this.explode = explode;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setHeaders(Map<String, Header> headers) {
		this.headers = headers;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

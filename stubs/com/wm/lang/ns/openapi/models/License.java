// Stand-in for the server's openapi License model.
package com.wm.lang.ns.openapi.models;

public class License {
	private String name;
	private String url;

	public License(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

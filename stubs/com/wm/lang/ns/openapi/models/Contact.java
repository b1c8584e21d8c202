// Stand-in for the server's openapi Contact model.
package com.wm.lang.ns.openapi.models;

public class Contact {
	private String name;
	private String email;
	private String url;

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

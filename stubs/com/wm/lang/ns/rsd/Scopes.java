// Stand-in for the server's Scopes: one OAuth scope, name and description.
package com.wm.lang.ns.rsd;

public class Scopes {
	private String name;
	private String description;

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

// Stand-in for the server's openapi Info model: title, version and the other info of the descriptor.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class Info {
	private String title;
	private String version;
	private String description;
	private String termsOfService;
	private Contact contact;
	private License license;
	private Map<String, Object> extentions;

	public Info(String title, String version) {
		this.title = title;
		this.version = version;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTermsOfService(String termsOfService) {
		this.termsOfService = termsOfService;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public void setLicense(License license) {
		this.license = license;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

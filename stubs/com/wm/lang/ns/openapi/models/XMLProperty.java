// Stand-in for the server's XMLProperty: how a field is written as XML (name, namespace, prefix, attribute, wrapped).
package com.wm.lang.ns.openapi.models;

public class XMLProperty {
	private String name;
	private String namespace;
	private String prefix;
	private boolean attribute;
	private boolean wrapped;

	public XMLProperty(String name, String namespace, String prefix, boolean attribute, boolean wrapped) {
		this.name = name;
		this.namespace = namespace;
		this.prefix = prefix;
		this.attribute = attribute;
		this.wrapped = wrapped;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPrefix() {
		return prefix;
	}

	public Boolean isAttribute() {
		return attribute;
	}

	public Boolean isWrapped() {
		return wrapped;
	}
}

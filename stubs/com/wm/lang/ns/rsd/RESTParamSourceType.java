// Stand-in for the server's RESTParamSourceType: where a REST parameter comes from.
package com.wm.lang.ns.rsd;

public enum RESTParamSourceType {
	QUERY("query"), PATH("path"), HEADER("header"), COOKIE("cookie");

	private final String value;

	RESTParamSourceType(String value) {
		this.value = value;
	}

	/** The OpenAPI "in" value. */
	public String getValue() {
		return value;
	}

	/** The constant for an OpenAPI "in" value, or null. */
	public static RESTParamSourceType getSourceType(String in) {
		for (RESTParamSourceType t : values())
			if (t.value.equals(in))
				return t;
		return null;
	}
}

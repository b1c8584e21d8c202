// Stand-in for the server's SecurityRequirement: one security scheme an API or operation requires, with its scopes.
package com.wm.lang.ns.rsd;

import java.util.List;

public class SecurityRequirement {
	private String schemeName;
	private List<String> scopes;
	private String schemeType;

	public SecurityRequirement(String schemeName, List<String> scopes, String schemeType) {
		this.schemeName = schemeName;
		this.scopes = scopes;
		this.schemeType = schemeType;
	}
}

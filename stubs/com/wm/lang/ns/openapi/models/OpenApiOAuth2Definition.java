// Stand-in for the server's OpenApiOAuth2Definition: an OAuth 2 security scheme with its flows.
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

public class OpenApiOAuth2Definition extends AbstractSecuritySchemeDefinition {
	private final String type;
	private final OAuthFlows flows;

	public OpenApiOAuth2Definition(String type, String name, String description, OAuthFlows flows) {
		super(name, description);
		this.type = type;
		this.flows = flows;
	}
}

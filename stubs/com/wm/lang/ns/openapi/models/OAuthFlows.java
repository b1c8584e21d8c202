// Stand-in for the server's openapi OAuthFlows model: the flows of an OAuth 2 scheme.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class OAuthFlows {
	private OAuthFlow authorizationCode;
	private OAuthFlow clientCredentials;
	private OAuthFlow implicit;
	private OAuthFlow password;
	private Map<String, Object> extentions;

	public void setAuthorizationCode(OAuthFlow authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public void setClientCredentials(OAuthFlow clientCredentials) {
		this.clientCredentials = clientCredentials;
	}

	public void setImplicit(OAuthFlow implicit) {
		this.implicit = implicit;
	}

	public void setPassword(OAuthFlow password) {
		this.password = password;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

// Stand-in for the server's openapi OAuthFlow model: the URLs and scopes of one OAuth 2 flow.
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.Scopes;

import java.util.List;
import java.util.Map;

public class OAuthFlow {
	private String authorizationUrl;
	private String refreshUrl;
	private String tokenUrl;
	private List<Scopes> scopesList;
	private Map<String, Object> extentions;

	public void setAuthorizationUrl(String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	public void setRefreshUrl(String refreshUrl) {
		this.refreshUrl = refreshUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public void setScopesList(List<Scopes> scopesList) {
		this.scopesList = scopesList;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

// Stand-in for the server's OauthScope: the OAuth scopes registered for descriptors; none are kept here.
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.openapi.NSProviderDescriptor;

public class OauthScope {
	/** Drops or updates the scopes registered for the descriptor before a refresh; there are none here. */
	public static void clearOrUpdatetheOldScope(NSProviderDescriptor rad) throws ServiceException {
	}
}

// Stand-in for the server's client-side ServiceException: a failure whose message comes from a message bundle class.
package com.wm.app.b2b.client;

import com.wm.app.b2b.server.BundleUtil;

import java.util.ResourceBundle;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The message is the bundle's text of the key, filled with args. */
	public ServiceException(Class<?> bundle, String key, Object[] args) {
		super(BundleUtil.getString(BundleUtil.getBundle(bundle.getName()), key, args));
	}
}

package com.zallador.is.rest.openapi.exception;

import com.wm.app.b2b.server.ServiceException;

/**
 * A Content-Type or Accept type the operation does not document: answered with 415.
 */
public class UnsupportedMediatypeException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public UnsupportedMediatypeException(String msg) {
		super(msg);
	}
}

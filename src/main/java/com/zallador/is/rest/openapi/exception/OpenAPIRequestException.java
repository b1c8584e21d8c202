package com.zallador.is.rest.openapi.exception;

import com.wm.app.b2b.server.ServiceException;

/**
 * A failed OpenAPI request whose response status is already set; carries the cause's message.
 */
public class OpenAPIRequestException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public OpenAPIRequestException(Throwable cause) {
		super(cause);
	}
}

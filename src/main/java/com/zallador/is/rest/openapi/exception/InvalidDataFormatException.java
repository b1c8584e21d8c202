package com.zallador.is.rest.openapi.exception;

/**
 * Request data that does not fit its parameter or schema: answered with 400.
 */
public class InvalidDataFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidDataFormatException(String msg) {
		super(msg);
	}
}

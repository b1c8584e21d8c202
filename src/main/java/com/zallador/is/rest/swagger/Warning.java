package com.zallador.is.rest.swagger;

/**
 * Something of the document that was left out or simplified; the build goes on.
 */
public class Warning {

	private final int code;
	private final String message;

	public Warning(int code, String message) {
		this.code = code;
		this.message = message;
	}
}

package com.zallador.is.rest.swagger;

/**
 * A builder of the chain could not make or save what it builds.
 */
public class SwaggerBuilderException extends Exception {

	public SwaggerBuilderException(String message) {
		super(message);
	}

	public SwaggerBuilderException(Throwable cause) {
		super(cause);
	}
}

package com.zallador.is.rest.openapi.exception;

/**
 * An OpenAPI document breaks a rule of the validator.
 */
public class InvalidDocumentException extends RuntimeException {

	public InvalidDocumentException(String message) {
		super(message);
	}
}

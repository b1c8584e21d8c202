package com.zallador.is.rest.openapi;

/** The forms an OpenAPI document is printed in. */
public enum OpenAPIFormat {
	YAML, JSON
}

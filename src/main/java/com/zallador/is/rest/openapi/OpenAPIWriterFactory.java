package com.zallador.is.rest.openapi;

import com.fasterxml.jackson.databind.ObjectWriter;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;

/** Writers that print an OpenAPI model in a format, indented. */
public class OpenAPIWriterFactory {

	public static OpenAPIWriterFactory createInstance() {
		return new OpenAPIWriterFactory();
	}

	public ObjectWriter createWriter(OpenAPIFormat format) {
		return format == OpenAPIFormat.JSON ? Json.pretty() : Yaml.pretty();
	}
}

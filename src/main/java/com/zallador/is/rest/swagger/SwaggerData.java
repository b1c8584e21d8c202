package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;

import io.swagger.models.Swagger;

/**
 * The run data of a Swagger 2.0 document.
 */
public class SwaggerData extends RestData {

	private Swagger swagger;

	public Swagger getSwagger() {
		return swagger;
	}
}

/*
 * Holds one operation from either a Swagger 2 model or an OpenAPI 3 model; each constructor sets
 * only its own field, so the other getter returns null.
 */
package com.zallador.is.rest;

import io.swagger.models.Operation;

public class OperationHolder {

	Operation swaggerOperation;
	io.swagger.v3.oas.models.Operation openapiOperation;

	public OperationHolder(Operation swagOp) {
		this.swaggerOperation = swagOp;
	}

	public OperationHolder(io.swagger.v3.oas.models.Operation openapiOp) {
		this.openapiOperation = openapiOp;
	}

	public Operation getSwaggerOperation() {
		return swaggerOperation;
	}

	public io.swagger.v3.oas.models.Operation getOpenAPIOperation() {
		return openapiOperation;
	}
}

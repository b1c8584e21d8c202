/*
 * Base for building a service's response to an OpenAPI operation: subclasses implement
 * buildResponse, and the constructor fills the mapper table with content mappers keyed by media
 * type.
 */
package com.zallador.is.rest.openapi;

import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Map;

public abstract class APIResponse {
	protected Map<String, ContentMapper> mapper = new HashMap<String, ContentMapper>();

	public APIResponse() {
		mapper.put("application/xml", new XMLContentMapper());
		mapper.put("application/json", new JSONContentMapper());
	}

	protected abstract IData buildResponse(ProtocolState state, Values pipeline, Response apiResponse, NSField serviceOutput)
			throws ServiceException;

	/**
	 * No-op hook; subclasses may override it to set response headers.
	 */
	protected void addResponseHeaders(ProtocolState state, NSField headers) {

	}
}

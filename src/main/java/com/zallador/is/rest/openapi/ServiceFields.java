package com.zallador.is.rest.openapi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For one service: which field of the signature holds the body of each media type, for the request
 * and for each response code.
 */
public class ServiceFields {

	private final Map<String, String> requestFields = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> responseFields = new LinkedHashMap<>();

	/** Media type -> request body field name; callers write into it. */
	public Map<String, String> getRequestFields() {
		return requestFields;
	}

	/** Media type -> field name for one response code ("200", "default"), made on first call. */
	public Map<String, String> getResponseFields(String code) {
		return responseFields.computeIfAbsent(code, c -> new LinkedHashMap<>());
	}
}

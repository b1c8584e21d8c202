// Stand-in for the server's openapi Components model: the descriptor's security schemes and document-type schemas.
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

public class Components {
	private Map<String, AbstractSecuritySchemeDefinition> securitySchemes;
	private final Map<String, Schema> schemas = new LinkedHashMap<>();

	public void setSecuritySchemes(Map<String, AbstractSecuritySchemeDefinition> securitySchemes) {
		this.securitySchemes = securitySchemes;
	}

	public void addSchema(String name, Schema schema) {
		schemas.put(name, schema);
	}
}

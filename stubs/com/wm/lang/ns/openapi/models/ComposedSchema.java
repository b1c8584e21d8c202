// Stand-in for the server's openapi ComposedSchema model: allOf, anyOf, oneOf or not over member schemas.
package com.wm.lang.ns.openapi.models;

import java.util.ArrayList;
import java.util.List;

public class ComposedSchema extends Schema {
	public enum CompositionType {
		ALL_OF, ANY_OF, ONE_OF, NOT
	}

	private CompositionType compositionType;
	private final List<Schema> schemas = new ArrayList<>();

	public CompositionType getCompositionType() {
		return compositionType;
	}

	public void setCompositionType(CompositionType compositionType) {
		this.compositionType = compositionType;
	}

	public void addSchema(Schema schema) {
		schemas.add(schema);
	}
}

// Stand-in for the server's ParameterType: the value type of a schema, from its OpenAPI type and format.
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.OpenAPIProperties;

public enum ParameterType {
	BINARY, BIGINT, BOOLEAN, BYTE, DATE, DATE_TIME, DECIMAL, DOUBLE, FLOAT, INTEGER, LONG, STRING, DOCUMENT,
	DOCUMENT_REF;

	/** Never null: an unknown or missing type is a string; integer without format is BIGINT. */
	public static ParameterType getParameterType(String type, String format) {
		if (type == null)
			return STRING;
		switch (type) {
		case "integer":
			return "int32".equals(format) ? INTEGER : "int64".equals(format) ? LONG : BIGINT;
		case "number":
			return "float".equals(format) ? FLOAT : "double".equals(format) ? DOUBLE : DECIMAL;
		case "boolean":
			return BOOLEAN;
		case "object":
			return DOCUMENT;
		case "string":
			if (format != null)
				switch (format) {
				case "date":
					return DATE;
				case "date-time":
					return DATE_TIME;
				case "byte":
					return BYTE;
				case "binary":
					return BINARY;
				}
			return STRING;
		default:
			return STRING;
		}
	}

	/**
	 * Never null. A record field (type 2) is DOCUMENT, a record reference (4) DOCUMENT_REF; a string
	 * or object field by the OpenAPI type and format recorded on it (of the items, for a list). A
	 * string field without them is STRING; an object field without a type (any value) is DOCUMENT,
	 * so its value is kept as it is.
	 */
	public static ParameterType getParameterType(NSField field) {
		if (field.getType() == 2 || field.getType() == 4)
			return field.getType() == 2 ? DOCUMENT : DOCUMENT_REF;
		OpenAPIProperties p = field.getJsonSchemaProperties();
		if (p == null || p.getType() == null)
			return field.getType() == 1 ? STRING : DOCUMENT;
		return getParameterType(p.getType(), p.getFormat());
	}
}

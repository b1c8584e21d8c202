// Stand-in for the server's ParameterType: the value type of a schema, from its OpenAPI type and format.
package com.wm.lang.ns.openapi.models;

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
}

// Stand-in for the server's openapi Content model: the schema and encodings of one media type.
package com.wm.lang.ns.openapi.models;

import java.util.Map;

public class Content {
	private Schema schema;
	private Map<String, Encoding> encoding;
	private Map<String, Object> extentions;

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public void setEncoding(Map<String, Encoding> encoding) {
		this.encoding = encoding;
	}

	public void setExtentions(Map<String, Object> extentions) {
		this.extentions = extentions;
	}
}

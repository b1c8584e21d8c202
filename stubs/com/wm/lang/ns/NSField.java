// Stand-in for the server's NSField: a field (types 1 string, 2 record, 3 object, 4 record reference; dimensions 0 scalar, 1 list).
package com.wm.lang.ns;

import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.schema.ContentType;
import com.wm.util.Values;

public class NSField extends NSNode {
	private String name;
	private int type;
	private int dims;
	private boolean optional;
	private boolean nillable;
	private boolean json;
	private boolean password;
	private OpenAPIProperties jsonProperties;
	private ContentType contentType;

	public NSField(Namespace ns, String name, int type, int dims) {
		this.ns = ns;
		this.name = name;
		this.type = type;
		this.dims = dims;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDimensions() {
		return dims;
	}

	public void setDimensions(int dims) {
		this.dims = dims;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setNillable(boolean nillable) {
		this.nillable = nillable;
	}

	/** Marks a field described by a JSON schema. */
	public void setJson(boolean json) {
		this.json = json;
	}

	/** True when the field is marked and carries its OpenAPIProperties (a bare record reference does not). */
	public boolean isJSONSchemaExtension() {
		return json && jsonProperties != null;
	}

	public OpenAPIProperties getJsonSchemaProperties() {
		return jsonProperties;
	}

	public void setJsonSchemaProperties(OpenAPIProperties properties) {
		this.jsonProperties = properties;
	}

	/** String constraints (length, pattern). */
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	@Override
	public String getNodeType() {
		return "field";
	}

	@Override
	public Values getAsData() {
		Values v = super.getAsData();
		v.put("field_name", name);
		v.put("field_type", type);
		v.put("field_dim", dims);
		v.put("field_opt", optional);
		v.put("nillable", nillable);
		v.put("json", json);
		v.put("password", password);
		v.put("json_properties", jsonProperties);
		v.put("content_type", contentType);
		return v;
	}

	/** Rebuilds a field, record or record reference with its subfields from getAsData(). */
	public static NSField create(Namespace ns, Values def) {
		String name = def.getString("field_name");
		int type = (Integer) def.get("field_type");
		int dims = (Integer) def.get("field_dim");
		NSField f = type == 4 ? new NSRecordRef(ns, name, (NSName) def.get("rec_ref"), dims)
				: type == 2 ? new NSRecord(ns, name, dims) : new NSField(ns, name, type, dims);
		f.optional = Boolean.TRUE.equals(def.get("field_opt"));
		f.nillable = Boolean.TRUE.equals(def.get("nillable"));
		f.json = Boolean.TRUE.equals(def.get("json"));
		f.password = Boolean.TRUE.equals(def.get("password"));
		f.jsonProperties = (OpenAPIProperties) def.get("json_properties");
		f.contentType = (ContentType) def.get("content_type");
		Values[] fields = def.getValuesArray("rec_fields");
		if (fields != null)
			for (Values field : fields)
				((NSRecord) f).addField(create(ns, field));
		return f;
	}
}

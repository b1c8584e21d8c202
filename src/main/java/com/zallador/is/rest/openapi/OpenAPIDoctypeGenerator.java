package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.schema.RefType;
import com.zallador.is.rest.openapi.schema.SchemaFactory;
import com.zallador.is.rest.openapi.schema.SchemaType;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

/**
 * Makes the document type of one schema in the document types folder.
 */
public class OpenAPIDoctypeGenerator {

	private final OpenAPIData openAPIData;
	private final String doctypesFolder;

	public OpenAPIDoctypeGenerator(OpenAPIData openAPIData, String doctypesFolder) {
		this.openAPIData = openAPIData;
		this.doctypesFolder = doctypesFolder;
	}

	/**
	 * The record for the schema, named as registered under name in doctypes, else
	 * doctypesFolder:name. The schema itself is expanded: a root
	 * that is only a $ref becomes a copy of its target, while refs below it become record references
	 * to registered document types. A schema that gives no plain record (a string, an array) is
	 * wrapped as the one field of the record.
	 */
	public NSRecord createDocType(String name, Schema schema, Map<String, NSName> doctypes) throws SwaggerBuilderException {
		SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, schema);
		NSField field = schemaType.getField(openAPIData, name, schema, doctypes, !(schemaType instanceof RefType));
		NSRecord doctype;
		if (field instanceof NSRecord && !(field instanceof NSRecordRef) && field.getDimensions() == 0) {
			doctype = (NSRecord) field;
		} else {
			doctype = new NSRecord(openAPIData.getNamespace(), name, 0);
			doctype.setJson(true);
			doctype.addField(field);
		}
		NSName registered = doctypes.get(name);
		doctype.setNSName(registered != null ? registered : NSName.create(doctypesFolder, name));
		return doctype;
	}
}

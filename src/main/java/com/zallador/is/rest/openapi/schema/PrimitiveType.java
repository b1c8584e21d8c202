package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.util.Map;

/**
 * A string, integer, number or boolean schema, or one without a type (any value), as one optional
 * field: a string field for strings, an object field for the rest and for date, date-time, byte
 * and binary strings.
 */
public class PrimitiveType implements SchemaType {

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) {
        // No schema at all (a header with neither schema nor content) is taken as a string.
        if (schema == null)
            schema = new StringSchema();
        NSField field = new NSField(openAPIData.getNamespace(), name, GenericBuilder.getFieldType(schema.getType(), schema.getFormat()), 0);
        field.setOptional(true);
        field.setNillable(Boolean.TRUE.equals(schema.getNullable()));

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setFormat(schema.getFormat());
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setEnum(schema.getEnum());
        openAPIProperties.setMinimum(schema.getMinimum());
        openAPIProperties.setMaximum(schema.getMaximum());
        openAPIProperties.setMinLength(schema.getMinLength());
        openAPIProperties.setMaxLength(schema.getMaxLength());
        openAPIProperties.setPattern(schema.getPattern());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());

        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);
        return field;
    }
}

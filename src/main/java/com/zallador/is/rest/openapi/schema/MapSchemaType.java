/*
 * Builds a record from an object schema that carries map-style additional properties. Each
 * declared property becomes a field built by the factory-chosen type for its schema, and fields
 * listed as required are made mandatory. The additionalProperties value is converted by the
 * inherited getAdditionalProperties and stored with the record's other OpenAPI properties. Unlike
 * ObjectType's getField, this override records neither not nor discriminator.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;

/**
 * MapSchemaType represents the schema(Doctype) with map properties. The declared properties
 * become fields of a record; the additional properties are kept in the record's JSON schema
 * properties.
 */
public class MapSchemaType extends ObjectType {

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef)
            throws SwaggerBuilderException {

        NSRecord record = new NSRecord(openAPIData.getNamespace(), name, 0);
        record.setJson(true);
        // Nillable only when nullable is exactly TRUE. A null nullable counts as false.
        record.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        // The record starts optional. A parent building it as a property turns this off when the
        // property is required, as this method itself does at the loop below.
        record.setOptional(true);

        List<String> requiredList = schema.getRequired();

        Map<String, Schema> properties = schema.getProperties();

        if (properties != null) {
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                SchemaType schemaType = SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                // isRef is passed as true so that a referenced non-primitive property already
                // registered in tempDoctypes becomes a record reference instead of an inline copy.
                NSField field = schemaType.getField(openAPIData, entry.getKey(), entry.getValue(), tempDoctypes, true);

                // With no required list, every property field keeps whatever optional flag its
                // builder gave it.
                if (requiredList != null && requiredList.contains(entry.getKey())) {
                    field.setOptional(false);
                }

                record.addField(field);
            }
        }

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        // The required names are kept in the properties as well as in the fields' optional flags.
        openAPIProperties.setRequired(schema.getRequired());
        openAPIProperties.setMinProperties(schema.getMinProperties());
        openAPIProperties.setMaxProperties(schema.getMaxProperties());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setAdditionalProperties(getAdditionalProperties(schema, tempDoctypes, openAPIData));
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());        
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());

        record.setJson(true);
        record.setJsonSchemaProperties(openAPIProperties);

        return record;
    }
}

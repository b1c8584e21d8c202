/*
 * Builds a record from an object schema. Each declared property is converted by the factory-chosen
 * type and added as a field, and fields listed as required are made mandatory. The record then
 * carries an OpenAPI properties object holding the schema's descriptive and validation attributes.
 * That object also holds converted forms of additionalProperties, not and discriminator, produced
 * by inherited helpers. MapSchemaType overrides this method with its own copy of the same loop.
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
 * All the nested objects are linked to this class. Each nested object is
 * transformed into a new record and returned. Thus, we might have large no. of
 * nested records if nesting is deep.
 */
public class ObjectType implements SchemaType {

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema,
            Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {

        NSRecord record = new NSRecord(openAPIData.getNamespace(), name, 0);
        // Nillable only when nullable is exactly TRUE. A null value leaves the record
        // non-nillable.
        record.setNillable(Boolean.TRUE.equals(schema.getNullable()));
        // The record starts optional. A caller building it as a property clears this flag when the
        // property is required.
        record.setOptional(true);

        List<String> requiredList = schema.getRequired();

        Map<String, Schema> properties = schema.getProperties();

        if (properties != null) {
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                SchemaType schemaType = SchemaFactory.getInstance().getSchema(entry.getKey(), entry.getValue());
                // Each property is built with isRef true. A reference to a registered
                // non-primitive doctype therefore becomes a record reference rather than an
                // expanded copy.
                NSField field = schemaType.getField(openAPIData, entry.getKey(), entry.getValue(), tempDoctypes, true);

                // Only fields whose property key appears in the required list lose their optional
                // flag. With a null list, no field flag is changed here.
                if (requiredList != null && requiredList.contains(entry.getKey())) {
                    field.setOptional(false);
                }

                record.addField(field);
            }
        }

        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        openAPIProperties.setType(schema.getType());
        openAPIProperties.setTitle(schema.getTitle());
        // The required names are kept in the properties in addition to the per-field optional
        // flags set above.
        openAPIProperties.setRequired(schema.getRequired());
        openAPIProperties.setMinProperties(schema.getMinProperties());
        openAPIProperties.setMaxProperties(schema.getMaxProperties());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());        
        // additionalProperties, not and the discriminator are converted by helpers that receive
        // tempDoctypes, so they can name already registered doctypes.
        openAPIProperties.setAdditionalProperties(getAdditionalProperties(schema, tempDoctypes, openAPIData));
        openAPIProperties.setNot(getNotType(schema, tempDoctypes, openAPIData));
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDiscriminator(getDiscriminator(schema, tempDoctypes));        
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());

        record.setJson(true);
        record.setJsonSchemaProperties(openAPIProperties);

        return record;
    }
}

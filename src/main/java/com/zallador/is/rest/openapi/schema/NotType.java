/*
 * Turns a schema that carries not into a field that records only the not target. A referenced
 * target is stored as the full doctype name taken from tempDoctypes. An inline target is
 * registered in openAPIData under a fresh untitled key and stored as a doctype path built from
 * that key.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.util.RefUtils;

import java.util.Map;

public class NotType implements SchemaType {

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {
        Schema notSchema = schema.getNot();

        SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, notSchema);
        NSField field = new NSField(openAPIData.getNamespace(), name, 3, 0);

        //We dont include any properties as we dont care for the not fields apart from the filename
        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        if (schemaType instanceof RefType) {
            // Expects the definition name computed from the $ref to be present in tempDoctypes
            // already.
            openAPIProperties.setNot(tempDoctypes.get(RefUtils.computeDefinitionName(notSchema.get$ref())).getFullName());
        } else {

            String key = openAPIData.getUntitledKey() + "_" + openAPIData.incrementCounter();
            openAPIData.addInlineSchemas(key, notSchema);
            // For folder a.b, RAD name api and key k, the stored name is a.b.api_.docTypes:k.
            String doctypeName = openAPIData.getFolder() + "." + openAPIData.getRADName() + "_." + "docTypes" + ":" + key;
            openAPIProperties.setNot(doctypeName);
        }

        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);

        return field;
    }
}

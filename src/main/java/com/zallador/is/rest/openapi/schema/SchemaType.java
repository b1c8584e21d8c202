package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.models.XMLProperty;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.media.Discriminator;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.XML;
import io.swagger.v3.parser.util.RefUtils;

import java.util.Map;

/**
 * Turns one kind of schema into a field.
 */
public interface SchemaType {

    /**
     * The field named name for the schema. With isRef, a $ref to a registered document type may
     * become a record reference.
     */
    NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException;

    /** Tells the type it is the item of an array; only references use it. */
    default void setParentArray(boolean parentArray) {
    }

    default XMLProperty getXMLProperty(XML xml) {
        return xml == null ? null : new XMLProperty(xml.getName(), xml.getNamespace(), xml.getPrefix(),
                Boolean.TRUE.equals(xml.getAttribute()), Boolean.TRUE.equals(xml.getWrapped()));
    }

    /** Null when absent, "true"/"false", or the full name of the document type of the values' schema. */
    default String getAdditionalProperties(Schema schema, Map<String, NSName> tempDoctypes, OpenAPIData openAPIData) {
        Object additional = schema.getAdditionalProperties();
        if (additional instanceof Boolean)
            return additional.toString();
        return additional instanceof Schema ? getDoctypeName((Schema) additional, tempDoctypes, openAPIData) : null;
    }

    /** Null without not, else the full name of the document type of the not schema. */
    default String getNotType(Schema schema, Map<String, NSName> tempDoctypes, OpenAPIData openAPIData) {
        return schema.getNot() == null ? null : getDoctypeName(schema.getNot(), tempDoctypes, openAPIData);
    }

    /** Kept as the document has it. */
    default ExternalDocumentation getExternalDocs(ExternalDocumentation externalDocs) {
        return externalDocs;
    }

    /** The discriminator with each mapping to a registered schema turned into its document type's full name. */
    default Discriminator getDiscriminator(Schema schema, Map<String, NSName> tempDoctypes) {
        Discriminator discriminator = schema.getDiscriminator();
        if (discriminator == null)
            return null;
        Discriminator copy = new Discriminator().propertyName(discriminator.getPropertyName());
        if (discriminator.getMapping() != null)
            discriminator.getMapping().forEach((value, ref) -> {
                NSName doctype = tempDoctypes.get(ref.substring(ref.lastIndexOf('/') + 1));
                copy.mapping(value, doctype == null ? ref : doctype.getFullName());
            });
        return copy;
    }

    /**
     * The registered document type of a $ref; any other schema is queued as an inline document type
     * under a new untitled key and named as it will be made.
     */
    private String getDoctypeName(Schema schema, Map<String, NSName> tempDoctypes, OpenAPIData openAPIData) {
        NSName registered = schema.get$ref() == null ? null : tempDoctypes.get(RefUtils.computeDefinitionName(schema.get$ref()));
        if (registered != null)
            return registered.getFullName();
        String key = openAPIData.getUntitledKey() + "_" + openAPIData.incrementCounter();
        openAPIData.addInlineSchemas(key, schema);
        return openAPIData.getFolder() + "." + openAPIData.getRADName() + "_." + "docTypes" + ":" + key;
    }
}

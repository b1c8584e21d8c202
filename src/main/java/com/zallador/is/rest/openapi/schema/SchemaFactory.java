package com.zallador.is.rest.openapi.schema;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.Schema;

/**
 * Picks the type that turns a schema into a field.
 */
public class SchemaFactory {

    private static final SchemaFactory instance = new SchemaFactory();

    public static SchemaFactory getInstance() {
        return instance;
    }

    /**
     * A new type object on each call (some keep state for one field), by the schema's shape: $ref,
     * allOf/anyOf/oneOf, array, map, only not, object, else string, number, integer, boolean or any
     * (also for no schema).
     */
    public SchemaType getSchema(String name, Schema schema) {
        if (schema == null)
            return new PrimitiveType();
        if (schema.get$ref() != null)
            return new RefType();
        if (schema instanceof ComposedSchema)
            return new ComposedType();
        if (schema instanceof ArraySchema)
            return new ArrayType();
        if (schema instanceof MapSchema || schema.getAdditionalProperties() instanceof Schema)
            return new MapSchemaType();
        if (schema.getNot() != null && schema.getType() == null && schema.getProperties() == null)
            return new NotType();
        if ("object".equals(schema.getType()) || schema.getProperties() != null)
            return new ObjectType();
        return new PrimitiveType();
    }
}

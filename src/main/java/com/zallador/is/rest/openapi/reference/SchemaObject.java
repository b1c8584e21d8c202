/*
 * Looks up the named schema, then passes each remaining token to child, which applies it to the
 * node reached so far. A token naming nothing ends the walk with null. The tokens properties,
 * allOf, anyOf and oneOf each consume one more token, as a property name or an index.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Resolves "schemas/<name>" and walks on into the schema: properties/<p>, items, allOf|anyOf|oneOf/<i>,
 * not, additionalProperties.
 */
public class SchemaObject extends ReferenceObject {

    Map<String, Schema> schemas;

    public SchemaObject(Map<String, Schema> schemas, StringTokenizer st) {
        super(st);
        this.schemas = schemas;
    }

    @Override
    public Object get() {
        String name = nextName();
        Object node = schemas == null || name == null ? null : schemas.get(name);
        // The loop stops as soon as node is null. For example, "Pet/properties/tag/items" goes
        // from Pet to its tag property, then to that property's items.
        for (String token = nextName(); token != null && node != null; token = nextName())
            node = child((Schema) node, token);
        return node;
    }

    private Object child(Schema schema, String token) {
        switch (token) {
        case "properties":
            String property = nextName();
            return schema.getProperties() == null || property == null ? null : schema.getProperties().get(property);
        case "items":
            return schema.getItems();
        case "not":
            return schema.getNot();
        case "additionalProperties":
            // A boolean additionalProperties is not a node, so it resolves to nothing.
            return schema.getAdditionalProperties() instanceof Schema ? schema.getAdditionalProperties() : null;
        case "allOf":
        case "anyOf":
        case "oneOf":
            List<Schema> list = "allOf".equals(token) ? schema.getAllOf() : "anyOf".equals(token) ? schema.getAnyOf() : schema.getOneOf();
            String index = nextName();
            // The index must be all digits and below the list size. For a two-entry allOf, "1"
            // gives the second entry, while "2" or "-1" gives null.
            if (list == null || index == null || !index.matches("\\d+") || Integer.parseInt(index) >= list.size())
                return null;
            return list.get(Integer.parseInt(index));
        default:
            return null;
        }
    }
}

/*
 * Resolves a reference path whose tokenizer is positioned after the components segment. The next
 * token picks the schemas or responses map, and the remaining tokens are resolved by SchemaObject
 * or ResponseObject. Any other section name returns null.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.Components;

import java.util.StringTokenizer;

/**
 * Class which extracts the definition from the components object 
 *
 */
public class ComponentObject extends ReferenceObject {

    Components components;

    public ComponentObject(Components components, StringTokenizer st) {
        super(st);
        this.components = components;
    }

    @Override
    public Object get() {
        String token = st.nextToken();
        if ("schemas".equals(token)) {
            return new SchemaObject(components.getSchemas(), st).get();
        } else if ("responses".equals(token)) {
            return new ResponseObject(components.getResponses(), st).get();
        }
        return null;
    }
}

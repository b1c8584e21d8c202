package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Follows a local reference "#/components/..." to the node it points to.
 */
public class ReferenceResolver {

    /**
     * The schema, response or nested node, or null for what cannot be followed: other sections,
     * external references, bare names and pointers to nothing.
     */
    public static Object resolve(OpenAPI openAPI, String ref) {
        if (openAPI == null || openAPI.getComponents() == null || ref == null || !ref.startsWith("#/components/"))
            return null;
        StringTokenizer st = new StringTokenizer(ref.substring("#/components/".length()), "/");
        try {
            return new ComponentObject(openAPI.getComponents(), st).get();
        } catch (NoSuchElementException e) {
            return null;
        }
    }
}

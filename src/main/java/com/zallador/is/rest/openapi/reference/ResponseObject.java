/*
 * Walks the tokens after "responses/" to the named response, then, only through "content/<media
 * type>", to its media type entry and optionally that entry's schema. Any other token or extra
 * token yields null.
 */
package com.zallador.is.rest.openapi.reference;

import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * Resolves "responses/<name>", and on into "content/<media type>/schema".
 */
public class ResponseObject extends ReferenceObject {

    Map<String, ApiResponse> responses;

    public ResponseObject(Map<String, ApiResponse> responses, StringTokenizer st) {
        super(st);
        this.responses = responses;
    }

    @Override
    public Object get() {
        String name = nextName();
        ApiResponse response = responses == null || name == null ? null : responses.get(name);
        if (response == null || !st.hasMoreTokens())
            return response;
        // The media type is one token because "/" inside it is escaped. For example,
        // "NotFound/content/application~1json/schema" gives the application/json schema of the
        // NotFound response.
        String media = "content".equals(nextName()) ? nextName() : null;
        MediaType mediaType = media == null || response.getContent() == null ? null : response.getContent().get(media);
        if (mediaType == null)
            return null;
        if (!st.hasMoreTokens())
            return mediaType;
        return "schema".equals(nextName()) && !st.hasMoreTokens() ? mediaType.getSchema() : null;
    }
}

package com.zallador.is.rest.swagger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.swagger.models.Swagger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks of a document's raw text that its parsed model cannot show.
 */
public class SwaggerValidator {

	private final String rawDoc;

	/** The Swagger 2.0 model is not needed by the checks here. */
	public SwaggerValidator(String rawDoc, Swagger swagger) {
		this.rawDoc = rawDoc;
	}

	/**
	 * False when the top-level paths object of the raw text (JSON or YAML) has a key twice; the
	 * parsed model keeps only one of them. True without a raw text.
	 */
	protected boolean validateSwaggerContainsNoDuplicatePaths() throws IOException {
		if (rawDoc == null)
			return true;
		JsonFactory factory = rawDoc.trim().startsWith("{") ? new JsonFactory() : new YAMLFactory();
		try (JsonParser parser = factory.createParser(rawDoc)) {
			if (parser.nextToken() != JsonToken.START_OBJECT)
				return true;
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				boolean paths = "paths".equals(parser.getCurrentName());
				if (parser.nextToken() == JsonToken.START_OBJECT && paths) {
					Set<String> seen = new HashSet<>();
					while (parser.nextToken() == JsonToken.FIELD_NAME) {
						if (!seen.add(parser.getCurrentName()))
							return false;
						parser.nextToken();
						parser.skipChildren();
					}
				} else {
					parser.skipChildren();
				}
			}
		}
		return true;
	}
}

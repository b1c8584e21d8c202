/*
 * Checks that ReferenceResolver.resolve follows local JSON-pointer references through a parsed
 * OpenAPI document and gives null for references it cannot follow. One fixed document is parsed
 * once into the static API and serves both tests. The helper resolve passes each reference to the
 * resolver against that document. The helper title also casts the result to a Schema and reads its
 * title.
 */
package com.zallador.is.rest.openapi.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallador.is.rest.openapi.OpenAPIGenerateTest;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import org.junit.Test;

public class ReferenceResolverTest {

	/**
	 * Each pointer segment the tests use has a target here: nested properties, items,
	 * additionalProperties, an allOf member, not, a schema name holding a slash, and a response
	 * with content.
	 */
	static final OpenAPI API = OpenAPIGenerateTest.parse("""
			openapi: 3.0.3
			info: {title: R, version: '1'}
			paths: {}
			components:
			  responses:
			    Err: {description: error, content: {application/json: {schema: {type: integer}}}}
			  schemas:
			    a/b: {type: string, title: slash}
			    Body:
			      type: object
			      properties:
			        user: {type: object, properties: {name: {type: string, title: deep}}}
			        list: {type: array, items: {type: boolean}}
			        map: {type: object, additionalProperties: {type: number}}
			      allOf: [{type: object, title: first}]
			      not: {type: string, title: neg}
			""").getOpenAPI();

	static Object resolve(String ref) {
		return ReferenceResolver.resolve(API, ref);
	}

	static String title(String ref) {
		return ((Schema<?>) resolve(ref)).getTitle();
	}

	@Test
	public void followsPointersIntoSchemasAndResponses() {
		assertEquals("deep", title("#/components/schemas/Body/properties/user/properties/name"));
		assertEquals("boolean", ((Schema<?>) resolve("#/components/schemas/Body/properties/list/items")).getType());
		assertEquals("number", ((Schema<?>) resolve("#/components/schemas/Body/properties/map/additionalProperties")).getType());
		assertEquals("first", title("#/components/schemas/Body/allOf/0"));
		assertEquals("neg", title("#/components/schemas/Body/not"));
		// ~1 is the JSON Pointer escape for a slash, so this pointer reaches the schema named a/b.
		assertEquals("slash", title("#/components/schemas/a~1b"));
		assertEquals("error", ((ApiResponse) resolve("#/components/responses/Err")).getDescription());
		// application~1json likewise names the application/json media type inside the response
		// content.
		assertEquals("integer", ((Schema<?>) resolve("#/components/responses/Err/content/application~1json/schema")).getType());
	}

	@Test
	public void givesNullForWhatItCannotFollow() {
		// The cases are an external file, a component section the document lacks, a missing
		// schema, a missing property, an allOf index past the only member, an unknown keyword and
		// headers the response does not have. Each reference doubles as its assertion's message.
		for (String ref : new String[] { "other.yaml#/components/schemas/Body", "#/components/parameters/P",
				"#/components/schemas/None", "#/components/schemas/Body/properties/none", "#/components/schemas/Body/allOf/1",
				"#/components/schemas/Body/bogus", "#/components/responses/Err/headers/X" })
			assertNull(ref, resolve(ref));
		// Body itself still resolves, so the nulls above come from the failing segments and not
		// from a resolver that never succeeds.
		assertTrue(resolve("#/components/schemas/Body") instanceof Schema);
	}
}

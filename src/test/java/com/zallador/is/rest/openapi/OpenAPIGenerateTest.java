/*
 * Runs the generate path without a descriptor: parse reads a document with the Swagger parser,
 * APIValidator checks it, data wraps it for one folder, and the service builder chained to the
 * doctype builder writes nodes into the current namespace. The tests then read the generated
 * signatures, callback services and document types back through the namespace and through the
 * data's service, callback and field mappings. OpenAPIDescriptorTest.run reuses parse.
 */
package com.zallador.is.rest.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The generate job as the start runs it: parse, validate, build the chain. */
public class OpenAPIGenerateTest {

	/**
	 * Covers each parameter location, a response with headers and two media types, a $ref
	 * response, a required body, an inline callback, a self-referencing schema and an allOf.
	 */
	static final String DOC = """
			openapi: 3.0.3
			info: {title: Pets, version: '1'}
			paths:
			  /pets/{petId}:
			    parameters:
			      - {name: petId, in: path, required: true, schema: {type: integer}}
			    get:
			      operationId: get-pet
			      parameters:
			        - {name: limit, in: query, schema: {type: integer}}
			        - {name: X-Trace, in: header, schema: {type: string}}
			        - {name: Accept, in: header, schema: {type: string}}
			        - {name: sid, in: cookie, required: true, schema: {type: string}}
			      responses:
			        '200':
			          description: ok
			          headers: {X-Left: {schema: {type: integer}}}
			          content:
			            application/json: {schema: {$ref: '#/components/schemas/Pet'}}
			            application/xml: {schema: {$ref: '#/components/schemas/Pet'}}
			        '404': {$ref: '#/components/responses/NotFound'}
			    put:
			      requestBody:
			        required: true
			        content:
			          application/json: {schema: {$ref: '#/components/schemas/Dog'}}
			      callbacks:
			        done:
			          '{$request.body#/url}':
			            post:
			              requestBody: {content: {application/json: {schema: {type: object, properties: {ok: {type: boolean}}}}}}
			              responses: {'200': {description: ok}}
			      responses: {'204': {description: done}}
			components:
			  responses:
			    NotFound: {description: none}
			  schemas:
			    Pet:
			      type: object
			      required: [name]
			      properties:
			        name: {type: string}
			        kids: {type: array, items: {$ref: '#/components/schemas/Pet'}}
			    Dog:
			      allOf:
			        - $ref: '#/components/schemas/Pet'
			        - {type: object, properties: {bark: {type: boolean}}}
			""";

	/** Parses as the start does: $ref parameters resolved, schema references kept. */
	public static SwaggerParseResult parse(String text) {
		ParseOptions options = new ParseOptions();
		options.setResolve(true);
		return new OpenAPIV3Parser().readContents(text, null, options);
	}

	/**
	 * Sets only what the service and doctype builders read here: no document text, source URL or
	 * previous nodes, unlike OpenAPIDescriptorTest.run.
	 */
	public static OpenAPIData data(OpenAPI api, String folder) {
		Namespace ns = Namespace.current();
		OpenAPIData.OpenAPIDataBuilder builder = new OpenAPIData.OpenAPIDataBuilder(ns);
		builder.setOpenAPI(api).setUntitledKey("untitled");
		builder.setPkg(ns.getPackage("Test")).setFolder(folder).setRADName("api");
		return builder.build();
	}

	static String names(NSRecord record) {
		// Field names in declaration order, e.g. "[path, query, header, cookie]".
		return Arrays.toString(Arrays.stream(record.getFields()).map(NSField::getName).toArray());
	}

	@Test
	public void generatesServicesCallbacksAndDoctypes() throws Exception {
		SwaggerParseResult parsed = parse(DOC);
		new APIValidator(parsed.getOpenAPI(), parsed.getMessages(), DOC).validate();
		OpenAPIData data = data(parsed.getOpenAPI(), "gen");
		new OpenAPIServiceBuilder(data, new OpenAPIDoctypeBuilder(data, null)).build();

		Map<String, NSName> services = data.getServices();
		// operationId get-pet becomes get_pet; the PUT has no id, so its name comes from path and
		// method, pets_put.
		assertEquals("{/pets/{petId}_GET=gen.api_.services:get_pet, /pets/{petId}_PUT=gen.api_.services:pets_put}", services.toString());
		NSService get = Namespace.getService(services.get("/pets/{petId}_GET"));
		NSRecord params = (NSRecord) get.getSignature().getInput().getFieldByName("params");
		assertEquals("[path, query, header, cookie]", names(params));
		// Accept is declared as a header parameter yet gets no input field; only X-Trace does.
		assertEquals("[X-Trace]", names((NSRecord) params.getFieldByName("header")));
		assertFalse(((NSRecord) params.getFieldByName("path")).getFieldByName("petId").isOptional());
		// required: true makes both the path and the cookie field mandatory.
		assertFalse(((NSRecord) params.getFieldByName("cookie")).getFieldByName("sid").isOptional());
		NSRecord ok = (NSRecord) get.getSignature().getOutput().getFieldByName("200");
		// Both media types share the one Pet reference, and X-Left goes into a separate headers
		// record.
		assertEquals("[Pet, headers]", names(ok));
		assertEquals("gen.api_.docTypes:Pet", ((NSRecordRef) ok.getFieldByName("Pet")).getTargetName().toString());
		// NotFound has no content, so its 404 record is empty.
		assertEquals("[]", names((NSRecord) get.getSignature().getOutput().getFieldByName("404")));
		ServiceFields fields = data.getServiceFieldMapping().get("gen.api_.services:get_pet");
		// The field mapping records which field each media type of a status uses.
		assertEquals("{application/json=Pet, application/xml=Pet}", fields.getResponseFields("200").toString());

		NSService put = Namespace.getService(services.get("/pets/{petId}_PUT"));
		NSRecord body = (NSRecord) put.getSignature().getInput().getFieldByName("requestBody");
		// The required request body makes its record mandatory.
		assertFalse(body.isOptional());
		assertEquals("{application/json=Dog}", data.getServiceFieldMapping().get("gen.api_.services:pets_put").getRequestFields().toString());

		NSName callback = data.getCallbackServices().get("/pets/{petId}_PUT_done_{$request.body#/url}_POST");
		// The callback has no operationId, so it is named after its service plus a number:
		// pets_put1.
		assertEquals("gen.api_.callbacks:pets_put1", callback.toString());
		NSRecord callbackBody = (NSRecord) Namespace.getService(callback).getSignature().getInput().getFieldByName("requestBody");
		// The inline body schema takes the untitled key and a counter as its name.
		assertEquals("[ok]", names((NSRecord) callbackBody.getFieldByName("untitled_1")));

		// A recursive schema refers to its own document type; allOf lists its members.
		NSRecord pet = (NSRecord) Namespace.current().getNode(data.getDoctype("Pet"));
		NSRecordRef kids = (NSRecordRef) pet.getFieldByName("kids");
		assertEquals(1, kids.getDimensions());
		// kids is a list of references back to Pet itself.
		assertEquals(data.getDoctype("Pet"), kids.getTargetName());
		NSRecord dog = (NSRecord) Namespace.current().getNode(data.getDoctype("Dog"));
		assertEquals("[Pet, untitled_1]", Arrays.toString(dog.getJsonSchemaProperties().getAllOf()));
		// The inline allOf member is named untitled_1 but not stored as a document type of its
		// own.
		assertNull(data.getDoctype("untitled_1"));
		assertTrue(Namespace.current().nodeExists(NSName.create("gen.api_.docTypes")));
	}

	@Test(timeout = 60000)
	public void unresolvableResponseAndNumberedCallbacks() throws Exception {
		String head = "openapi: 3.0.3\ninfo: {title: K, version: '1'}\npaths:\n  /k:\n    put:\n      operationId: putK\n";
		// putK's only response points at a component that does not exist.
		OpenAPIData data = data(parse(head + "      responses: {'404': {$ref: '#/components/responses/None'}}\n").getOpenAPI(), "noref");
		try {
			new OpenAPIServiceBuilder(data, new OpenAPIDoctypeBuilder(data, null)).build();
			fail();
		} catch (SwaggerBuilderException e) {
			assertEquals("The reference #/components/responses/None cannot be resolved.", e.getMessage());
		}
		// callbacks without operation ids are numbered after the service, up to 100
		StringBuilder doc = new StringBuilder(head + "      callbacks:\n");
		// Adds c1 through c100, each with a post operation and no operationId.
		for (int i = 1; i <= 100; i++)
			doc.append("        c" + i + ": {'/h': {post: {responses: {'200': {description: ok}}}}}\n");
		data = data(parse(doc + "      responses: {'204': {description: done}}\n").getOpenAPI(), "numbered");
		new OpenAPIServiceBuilder(data, new OpenAPIDoctypeBuilder(data, null)).build();
		// The hundredth callback gets the suffix 100 on the service name putK.
		assertEquals("numbered.api_.callbacks:putK100", data.getCallbackServices().get("/k_PUT_c100_/h_POST").toString());
	}
}

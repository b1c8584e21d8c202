/*
 * Exercises the OpenAPI descriptor jobs against the current namespace. run generates the
 * descriptor folder:api the first time and refreshes it when a descriptor already exists there.
 * rad reads the stored node back, and print renders it and parses the text again with the Swagger
 * parser. All tests share one namespace whose nodes persist between tests, so each test uses its
 * own folder; a second run on a folder takes the refresh path and carries over the previous
 * services, resources and callback services. RestRequestTest reuses run, and V1 and V2 are the
 * documents the refresh cases move between.
 */
package com.zallador.is.rest.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.ResourceBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.NSRESTDescriptorFactory;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/** The descriptor jobs as the start runs them: generate, print, refresh (and its rollback), build by node subtype. */
public class OpenAPIDescriptorTest {

	/**
	 * The base document: two paths, global and per-operation security mixing a basic scheme with
	 * an API key scheme, a path-level parameter shared by GET and PUT, and one callback on PUT,
	 * which gives the three resource operations and single callback service the tests count on.
	 */
	static final String V1 = """
			openapi: 3.0.3
			info: {title: Items, version: '1'}
			servers: [{url: 'https://items.example.com'}]
			security: [{basicAuth: []}, {apiKeyAuth: []}]
			paths:
			  /items:
			    get:
			      operationId: listItems
			      security: [{basicAuth: []}, {apiKeyAuth: [], basicAuth: []}]
			      parameters: [{name: limit, in: query, schema: {type: integer}}]
			      responses: {'200': {description: ok}}
			  /items/{id}:
			    parameters: [{name: id, in: path, required: true, schema: {type: string}}]
			    get:
			      operationId: getItem
			      security: [{apiKeyAuth: []}]
			      responses: {'200': {description: ok}}
			    put:
			      operationId: putItem
			      callbacks:
			        changed:
			          '{$request.body#/hook}':
			            post: {responses: {'200': {description: ok}}}
			      responses: {'204': {description: done}}
			components:
			  schemas:
			    Customer: {type: object, properties: {id: {type: string}, name: {type: string}}}
			  securitySchemes:
			    basicAuth: {type: http, scheme: basic}
			    apiKeyAuth: {type: apiKey, in: header, name: X-Key}
			""";

	/** /items/{id} removed, /owners added, /items kept with one more parameter. */
	static final String V2 = V1.substring(0, V1.indexOf("  /items/{id}:")).replace("{type: integer}}]", "{type: integer}}, {name: sort, in: query, schema: {type: string}}]") + """
			  /owners:
			    get: {operationId: listOwners, responses: {'200': {description: ok}}}
			""" + V1.substring(V1.indexOf("components:"));

	/**
	 * Shared by every test here and, through run, by RestRequestTest; nodes created by one test
	 * stay visible to the others.
	 */
	static final Namespace NS = Namespace.current();

	/** Generates the descriptor of folder:api, or refreshes it when it exists, as the start does. */
	static OpenAPIData run(String text, String folder) throws SwaggerBuilderException {
		OpenAPIData.OpenAPIDataBuilder builder = new OpenAPIData.OpenAPIDataBuilder(NS);
		// The parsed model drives the builders while the raw text is kept as the stored source,
		// which generatesTheDescriptor compares with V1 character for character.
		builder.setOpenAPI(OpenAPIGenerateTest.parse(text).getOpenAPI()).setUntitledKey("untitled").setOpenAPIContent(text);
		builder.setPkg(NS.getPackage("Test")).setFolder(folder).setRADName("api").setSourceUri("mem:doc").setSwaggerUrl("mem:doc");
		// An existing descriptor at folder:api selects refresh, and its generated services and
		// resources are handed to the builder so the refresh can compare the old nodes with the
		// new document.
		NSProviderDescriptor old = rad(folder);
		if (old != null)
			builder.setPrevServices(old.getGeneratedServices()).setPrevRestResources(old.getGeneratedResources());
		OpenAPIData data = builder.build();
		// Each builder is constructed with the next one, ending with the doctype builder and null;
		// build or refresh is called only on the outermost descriptor builder.
		GenericBuilder chain = new OpenAPIRADBuilder(data, new ResourceBuilder(data, new OpenAPIServiceBuilder(data, new OpenAPIDoctypeBuilder(data, null))));
		if (old == null) {
			chain.build();
		} else {
			// Previous callback services are set on the data after build() and only on the refresh
			// path; the refresh test expects the old callback node gone once V2 has no callback.
			data.setPrevCallbackServices(old.getGeneratedCallbackServices());
			chain.refresh();
		}
		return data;
	}

	static NSProviderDescriptor rad(String folder) {
		return (NSProviderDescriptor) NS.getNode(NSName.create(folder, "api"));
	}

	static OpenAPI print(String folder, OpenAPIFormat format) throws Exception {
		// Parsing the output back lets YAML and JSON renderings be compared as models rather than
		// as text.
		return new OpenAPIV3Parser().readContents(new OpenAPIDescriptorGenerator(rad(folder)).getRESTDescriptor(format)).getOpenAPI();
	}

	static List<String> names(List<SecurityRequirement> requirements) {
		// Each requirement becomes its scheme names joined by '+', e.g. a requirement with
		// apiKeyAuth and basicAuth gives "apiKeyAuth+basicAuth" in the map's key order, so a whole
		// requirement shows in one string.
		return requirements.stream().map(r -> String.join("+", r.keySet())).collect(Collectors.toList());
	}

	@Test
	public void generatesTheDescriptor() throws Exception {
		OpenAPIData data = run(V1, "desc");
		NSProviderDescriptor rad = rad("desc");
		// The descriptor's own server is listed ahead of the servers from the document.
		assertEquals("[http://localhost:5555/rad/desc:api, https://items.example.com]",
				rad.getServers().stream().map(s -> s.getUrl()).collect(Collectors.toList()).toString());
		assertEquals("[/items, /items/{id}]", rad.getPaths().keySet().toString());
		Map<HTTPMethod, Operation> item = rad.getPaths().get("/items/{id}").getOperations();
		assertEquals("[GET, PUT]", item.keySet().toString());
		// Services are keyed by path, '_' and method, e.g. "/items/{id}_PUT".
		assertEquals(data.getService("/items/{id}_PUT"), item.get(HTTPMethod.PUT).getServiceNSName());
		// The callback operation is found under the key the service builder stored it with.
		Operation callback = item.get(HTTPMethod.PUT).getCallbacks().get("changed").getExpressions().get("{$request.body#/hook}")
				.getOperations().get(HTTPMethod.POST);
		// The callback key extends the operation key with the callback name, expression and
		// method, each joined by '_'.
		assertEquals(data.getCallbackServices().get("/items/{id}_PUT_changed_{$request.body#/hook}_POST"), callback.getServiceNSName());
		NSRESTResource resource = (NSRESTResource) NS.getNode(rad.getGeneratedResources().get("items"));
		assertEquals("desc.api_.resources:items", resource.getNSName().toString());
		// Both paths share the resource "items"; /items/{id} appears twice because it has GET and
		// PUT.
		assertEquals("[/items, /items/{id}, /items/{id}]", resource.getOperations().stream().map(o -> o.getUrlTemplate()).collect(Collectors.toList()).toString());
		assertEquals(V1, rad.getOpenAPISource().getSource());
		assertEquals(data.getServices(), rad.getGeneratedServices());
		// array items keep their composition
		run(V1.replace("getItem\n      security: [{apiKeyAuth: []}]\n      responses: {'200': {description: ok}}", "getItem\n      responses: {'200': {description: ok, "
				+ "content: {application/json: {schema: {type: array, items: {oneOf: [{$ref: '#/components/schemas/Customer'}]}}}}}}"), "oneof");
		ComposedSchema items = (ComposedSchema) rad("oneof").getPaths().get("/items/{id}").getOperations().get(HTTPMethod.GET).getResponses()
				.getHttpCode().get("200").getContent().get("application/json").getSchema();
		assertEquals(ComposedSchema.CompositionType.ONE_OF, items.getCompositionType());
		// Dimension 1 records that the oneOf sits inside an array.
		assertEquals(1, items.getDimension());
	}

	@Test
	public void printsTheStoredDocumentWithTheDescriptorsServersAndNoApiKeys() throws Exception {
		run(V1, "print");
		OpenAPI yaml = print("print", OpenAPIFormat.YAML);
		// Both formats must print the same model.
		assertEquals(yaml, print("print", OpenAPIFormat.JSON));
		assertEquals("http://localhost:5555/rad/print:api", yaml.getServers().get(0).getUrl());
		// The apiKeyAuth scheme is removed from the components, leaving only basicAuth.
		assertEquals("[basicAuth]", yaml.getComponents().getSecuritySchemes().keySet().toString());
		assertEquals("[basicAuth]", names(yaml.getSecurity()).toString());
		// A requirement naming an API key scheme goes whole, even with another scheme in it.
		assertEquals("[basicAuth]", names(yaml.getPaths().get("/items").getGet().getSecurity()).toString());
		// getItem's only requirement named apiKeyAuth, so it is removed and an empty list remains.
		assertEquals("[]", names(yaml.getPaths().get("/items/{id}").getGet().getSecurity()).toString());
	}

	@Test
	public void printingRules() throws Exception {
		// A document listing the descriptor's own URL (without variables) gets no generated server.
		String doc = V1.replace("servers: [{url: 'https://items.example.com'}]",
				"servers: [{url: 'https://items.example.com'}, {url: 'http://localhost:5555/rad/own:api'}]");
		run(doc, "own");
		assertEquals("[https://items.example.com, http://localhost:5555/rad/own:api]",
				print("own", OpenAPIFormat.YAML).getServers().stream().map(s -> s.getUrl()).collect(Collectors.toList()).toString());
		// Without API key schemes the document's security stays as written.
		run(V1.replace("{apiKeyAuth: []}", "{basicAuth: []}").replace("apiKeyAuth: [], ", ""), "nokey");
		assertEquals("[basicAuth]", names(print("nokey", OpenAPIFormat.YAML).getPaths().get("/items/{id}").getGet().getSecurity()).toString());
		// A descriptor without the document's URL prints nothing.
		rad("nokey").setSwaggerUrl("");
		assertEquals("", new OpenAPIDescriptorGenerator(rad("nokey")).getRESTDescriptor());
	}

	@Test
	public void refreshUpdatesKeepsAddsAndDeletes() throws Exception {
		OpenAPIData before = run(V1, "refr");
		// Kept to check that refresh reuses the same service node for an unchanged operation.
		NSName list = before.getService("/items_GET");
		// V1 has exactly one callback, so the first value is it.
		NSName callback = before.getCallbackServices().values().iterator().next();
		OpenAPIData after = run(V2, "refr");

		assertEquals("[/items_GET, /owners_GET]", after.getServices().keySet().toString());
		assertEquals(list, after.getService("/items_GET"));
		// The kept service's signature is rewritten in place: query now holds limit and the added
		// sort.
		NSRecord query = (NSRecord) ((NSRecord) Namespace.getService(list).getSignature().getInput().getFieldByName("params")).getFieldByName("query");
		assertEquals(2, query.getFields().length);
		// Every node of the removed /items/{id} path is deleted, including its callback service.
		for (NSName gone : List.of(before.getService("/items/{id}_GET"), before.getService("/items/{id}_PUT"), callback))
			assertFalse(gone.toString(), NS.nodeExists(gone));
		assertTrue(after.getCallbackServices().isEmpty());
		NSProviderDescriptor rad = rad("refr");
		assertEquals("[/items, /owners]", rad.getPaths().keySet().toString());
		assertEquals(V2, rad.getOpenAPISource().getSource());
		assertEquals("[items, owners]", rad.getGeneratedResources().keySet().toString());
		// The kept resource shrinks from three operations to the single GET /items.
		assertEquals(1, ((NSRESTResource) NS.getNode(rad.getGeneratedResources().get("items"))).getOperations().size());
		// A successful refresh leaves no backup nodes behind.
		assertFalse(NS.nodeExists(NSName.create("refr.api_.$backup:api")));
		assertFalse(NS.nodeExists(NSName.create("refr.api_.$backup.services")));
		assertFalse(NS.nodeExists(NSName.create("refr.api_.$backup.resources")));
	}

	@Test
	public void refreshRollsBackAfterAFailure() throws Exception {
		// The descriptor step fails (unknown HTTP scheme), or the services step (unresolvable callback,
		// or a callback $ref without components callbacks: a NullPointerException); Customer gains email.
		String v2 = V2.replace("name: {type: string}}}", "name: {type: string}, email: {type: string}}}");
		// Each folder names one failing case; LinkedHashMap keeps them in insertion order.
		Map<String, String> failing = new LinkedHashMap<>();
		// rollrad adds a security scheme with an unknown HTTP scheme, making the descriptor step
		// fail.
		failing.put("rollrad", v2.replace("basicAuth: {type: http, scheme: basic}", "basicAuth: {type: http, scheme: basic}\n    odd: {type: http, scheme: foo}"));
		String noCallback = v2.replace("get: {operationId: listOwners,", "get: {operationId: listOwners, callbacks: {x: {$ref: '#/components/callbacks/none'}},");
		// rollsvc has components callbacks but no "none" entry; rollnpe, added next, has no
		// components callbacks at all.
		failing.put("rollsvc", noCallback.replace("components:\n", "components:\n  callbacks: {other: {}}\n"));
		failing.put("rollnpe", noCallback);
		for (Map.Entry<String, String> bad : failing.entrySet()) {
			String folder = bad.getKey();
			// Each case first builds V1 in its own folder and then refreshes it with the broken
			// document, which must throw.
			OpenAPIData before = run(V1, folder);
			NSProviderDescriptor rad = rad(folder);
			try {
				run(bad.getValue(), folder);
				fail(folder);
			} catch (SwaggerBuilderException | NullPointerException e) {
				// expected
			}
			for (NSName node : before.getServices().values())
				assertTrue(node.toString(), NS.nodeExists(node));
			NSName list = before.getService("/items_GET");
			NSRecord params = (NSRecord) Namespace.getService(list).getSignature().getInput().getFieldByName("params");
			// listItems still has only limit, so the signature change from V2 was undone.
			assertEquals(folder, 1, ((NSRecord) params.getFieldByName("query")).getFields().length);
			assertTrue(NS.nodeExists(before.getCallbackServices().values().iterator().next()));
			assertFalse(NS.nodeExists(NSName.create(folder + ".api_.services:listOwners")));
			assertFalse(NS.nodeExists(NSName.create(folder + ".api_.resources:owners")));
			// The items resource still has all three V1 operations.
			assertEquals(3, ((NSRESTResource) NS.getNode(NSName.create(folder + ".api_.resources:items"))).getOperations().size());
			NSProviderDescriptor restored = rad(folder);
			assertEquals("[/items, /items/{id}]", restored.getPaths().keySet().toString());
			assertEquals(V1, restored.getOpenAPISource().getSource());
			assertEquals(before.getServices(), restored.getGeneratedServices());
			// Only when the descriptor step fails is the restored descriptor a different object
			// from the one read before; after a service-step failure the original instance
			// remains.
			assertEquals(folder, "rollrad".equals(folder), restored != rad);
			// Customer keeps its two V1 fields; the email added by the broken document is gone.
			assertEquals(2, ((NSRecord) NS.getNode(NSName.create(folder + ".api_.docTypes:Customer"))).getFields().length);
			// The backup folder and each backup node are removed after the rollback.
			for (String backup : List.of("", ":api", ".services", ".callbacks", ".resources", ".docTypes:Customer"))
				assertFalse(backup, NS.nodeExists(NSName.create(folder + ".api_.$backup" + backup)));
		}
	}

	@Test
	public void factoryBuildsDescriptorsByNodeSubtype() throws Exception {
		Map<String, Class<?>> kinds = new LinkedHashMap<>();
		kinds.put("restv2Descriptor", NSRESTV2Descriptor.class);
		kinds.put("consumerDescriptor", NSRESTConsumerDescriptor.class);
		kinds.put("openAPIProvider", NSProviderDescriptor.class);
		kinds.put("restDescriptor", NSRESTDescriptor.class);
		for (Map.Entry<String, Class<?>> kind : kinds.entrySet()) {
			// Stored through makeNode, the namespace rebuilds the node through the factory.
			NSName name = NSName.create("factory", kind.getKey());
			// Every definition has node_type restDescriptor and differs only in node_subtype,
			// which alone decides the class built.
			Values def = new Values(new Object[][] { { "node_nsName", name.toString() }, { "node_pkg", "Test" },
					{ "node_type", "restDescriptor" }, { "node_subtype", kind.getKey() } });
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), def);
			APIDescriptor node = (APIDescriptor) NS.getNode(name);
			// assertSame on the class demands the exact type, not a subclass.
			assertSame(kind.getValue(), node.getClass());
			assertEquals(name, node.getNSName());
		}
		NSRESTDescriptorFactory factory = new NSRESTDescriptorFactory();
		// A null definition yields null, while an empty definition throws NullPointerException.
		assertNull(factory.createFromNodeDef(NS.getPackage("Test"), NSName.create("factory:none"), null));
		try {
			factory.createFromNodeDef(NS.getPackage("Test"), NSName.create("factory:none"), new Values());
			fail();
		} catch (NullPointerException e) {
			// a definition without node_subtype
		}
	}
}

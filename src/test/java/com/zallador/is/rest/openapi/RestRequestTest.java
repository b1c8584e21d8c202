/*
 * Sends requests through RequestHandler to a descriptor generated once from pets.yaml in folder
 * req, with every generated service replaced by a stub. Each stub saves its input in the static
 * input and returns what the static answer function gives, so a test sets answer, makes a call,
 * then checks input or the returned state. reset runs before each test, so input stays null when a
 * request is refused before any service runs. call does what the listener does: it splits the
 * query off the path, wraps the handler in InvokeState, and turns not-found and method-not-allowed
 * exceptions into 404 and 405.
 */
package com.zallador.is.rest.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.app.b2b.server.NotFoundException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** REST requests through the descriptor of src/test/resources/rest/pets.yaml, as the start's listener makes them. */
public class RestRequestTest {

	/**
	 * The input the last stub saw; null means no service ran for the request.
	 */
	static Values input;
	/**
	 * What every stub returns; tests replace it before their calls.
	 */
	static Function<Values, Values> answer;

	@BeforeClass
	public static void generate() throws Exception {
		String spec = new String(RestRequestTest.class.getResourceAsStream("/rest/pets.yaml").readAllBytes(), StandardCharsets.UTF_8);
		// OpenAPIDescriptorTest.run builds the req:api descriptor and its service map lists every
		// node to stub.
		Map<String, NSName> services = OpenAPIDescriptorTest.run(spec, "req").getServices();
		for (NSName svc : services.values())
			Service.register(svc.getFullName(), in -> {
				input = Values.use(in);
				return answer.apply(input);
			});
	}

	@Before
	public void reset() {
		input = null;
		// Default answer: an empty output.
		answer = in -> new Values();
	}

	/** What the listener does: the state, InvokeState around RequestHandler.process, 404 and 405 from the exceptions. */
	static ProtocolState call(String method, String path, String body, String... headers) throws Exception {
		Values h = new Values();
		// Headers come as alternating name and value; an odd count throws on the missing value.
		for (int i = 0; i < headers.length; i += 2)
			h.put(headers[i], headers[i + 1]);
		int q = path.indexOf('?');
		// E.g. "/pets?tags=a" gives the path "/rest/req:api/pets" and the query "tags=a"; without
		// '?' the query is null.
		ProtocolState state = new ProtocolState(method, "/rest/req:api" + (q < 0 ? path : path.substring(0, q)), q < 0 ? null : path.substring(q + 1), h,
				body == null ? null : body.getBytes(StandardCharsets.UTF_8), 5555);
		// InvokeState is begun before process so that services can reach the protocol info, as
		// reply does, and ended in finally whatever the outcome.
		InvokeState.begin(state);
		try {
			new RequestHandler().process(state);
		} catch (NotFoundException e) {
			state.setResponse(404, "Not Found");
		} catch (MethodNotAllowedException e) {
			state.setResponse(405, "Method Not Allowed");
		} finally {
			InvokeState.end();
		}
		return state;
	}

	static String text(ProtocolState state) {
		// The status, then a space and the UTF-8 body when there is one, e.g. "400 The value ten
		// does not fit the field limit.".
		return state.getResponseCode() + (state.getResponseBody() == null ? "" : " " + new String(state.getResponseBody(), StandardCharsets.UTF_8));
	}

	/** The input under a slash path, e.g. "params/query". */
	static Values in(String path) {
		Values v = input;
		for (String key : path.split("/"))
			v = v.getValues(key);
		return v;
	}

	/** A service answer: record under the status, holding the field with a new value (mapping consumes it); the status is set. */
	static Function<Values, Values> reply(String status, String field, Supplier<Object> value) {
		return in -> {
			// Only a numeric status sets the response code; "default" leaves it unset.
			if (status.matches("\\d+"))
				InvokeState.getCurrentState().getProtocolInfoIf().setResponse(Integer.parseInt(status), "answered");
			// The output shape is {status: {field: value}}.
			return new Values(new Object[][] { { status, new Values(new Object[][] { { field, value.get() } }) } });
		};
	}

	static Values doc(Object... kv) {
		Values v = new Values();
		// Arguments alternate key and value.
		for (int i = 0; i < kv.length; i += 2)
			v.put((String) kv[i], kv[i + 1]);
		return v;
	}

	@Test
	public void optionsAnswersAllowAndUnknownPathsAndMethodsAreRefused() throws Exception {
		ProtocolState options = call("OPTIONS", "/pets/7/", null);
		assertEquals(200, options.getResponseCode());
		// Allow lists the methods of /pets/{id}; the trailing slash still matches that path.
		assertEquals("GET, DELETE, HEAD, OPTIONS", options.getResponseFields().getString("Allow"));
		// OPTIONS is answered by the handler without calling a service.
		assertNull(input);
		assertEquals(404, call("OPTIONS", "/nothing", null).getResponseCode());
		assertEquals(404, call("GET", "/pets/7/more", null).getResponseCode());
		assertEquals(405, call("PATCH", "/pets/7", null).getResponseCode());
	}

	@Test
	public void pathParametersInEachStyle() throws Exception {
		call("GET", "/pets/42", null);
		// The id at /pets arrives as a Long.
		assertEquals(42L, in("params/path").get("id"));
		// label: exploded list ".1.2.3", a $ref object not exploded ".x,5,y,6"
		call("GET", "/labels/.1.2.3/.x,5,y%2C1,6", null);
		assertArrayEquals(new Integer[] { 1, 2, 3 }, (Object[]) in("params/path").get("ids"));
		// %2C is decoded after the value is split, so "y,1" stays one key.
		assertEquals("{x=5, y,1=6}", in("params/path/point").toString());
		// matrix: list not exploded ";ids=1.5,2.5", object exploded ";x=3;y=4"
		call("GET", "/matrix/;ids=1.5,2.5/;x=3;y=4", null);
		assertArrayEquals(new Double[] { 1.5, 2.5 }, (Object[]) in("params/path").get("ids"));
		assertEquals("{x=3, y=4}", in("params/path/point").toString());
		call("GET", "/matrix/;id=5", null);
		// A single id here arrives as an Integer, while /pets/42 gave a Long.
		assertEquals(5, in("params/path").get("id"));
	}

	@Test
	public void queryHeaderAndCookieParametersWithDefaultsConversionsAndContent() throws Exception {
		// ids uses %20 and codes %7C between items, filter[color] feeds the deepObject filter, key
		// arrives as bytes, meta is JSON content, and the cookie id is not declared.
		call("GET", "/pets?tags=a&tags=b&ids=1%202&codes=x%7Cy&filter%5Bcolor%5D=red&filterMode=all&filterBy=x&since=2024-01-15&at=2024-01-15T10:30:00%2B02:00"
				+ "&key=aGk%3D&meta=%7B%22page%22%3A3%2C%22q%22%3A%22x%2522y%22%7D", null, "x-trace", "42", "X-Flags", "true,false", "Cookie", "session=abc; theme=dark; id=YQ==");
		Values query = in("params/query");
		// limit was not sent, so it takes its default, 10.
		assertEquals(10, query.get("limit"));
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) query.get("tags"));
		assertArrayEquals(new Long[] { 1L, 2L }, (Object[]) query.get("ids"));
		assertArrayEquals(new String[] { "x", "y" }, (Object[]) query.get("codes"));
		assertEquals("{color=red}", query.getValues("filter").toString());
		// a query parameter whose name begins with the deepObject's is its own; an undeclared one is skipped
		assertEquals("all", query.get("filterMode"));
		// since is a date and at a date-time with an offset, both converted to Date.
		assertEquals(new Date(1705276800000L), query.get("since"));
		assertEquals(new Date(1705307400000L), query.get("at"));
		assertEquals("hi", new String((byte[]) query.get("key"), StandardCharsets.UTF_8));
		assertEquals(3, query.getValues("meta").get("page"));
		// content decoded once, as the query was
		assertEquals("x%22y", query.getValues("meta").get("q"));
		// The header x-trace fills the declared field X-Trace, and its value is converted to a
		// Long.
		assertEquals(42L, in("params/header").get("X-Trace"));
		assertArrayEquals(new Boolean[] { true, false }, (Object[]) in("params/header").get("X-Flags"));
		// The cookie id is absent because it is not declared.
		assertEquals("{session=abc, theme=dark}", in("params/cookie").toString());
		// Defaults, and a single value of an exploded list
		call("GET", "/pets?tags=solo", null);
		assertArrayEquals(new String[] { "solo" }, (Object[]) in("params/query").get("tags"));
		assertEquals(10, in("params/query").get("limit"));
		// With no Cookie header, theme takes its default, light.
		assertEquals("light", in("params/cookie").get("theme"));
	}

	@Test
	public void badParametersGive400WithTheirMessage() throws Exception {
		// A value that cannot be converted gives 400 with a message naming the value and the
		// field.
		assertEquals("400 The value ten does not fit the field limit.", text(call("GET", "/pets?limit=ten", null)));
		// a bad item of a list, an object not in name/value pairs, another name in matrix style
		assertEquals("400 The value x does not fit the field ids.", text(call("GET", "/labels/.1.x/.x,7", null)));
		assertEquals("400 The value x,1,y does not fit the field point.", text(call("GET", "/labels/.1/.x,1,y", null)));
		assertEquals("400 Expected the parameter ids but got other.", text(call("GET", "/matrix/;other=1/;x=1", null)));
		// a deepObject key without its closing bracket, malformed JSON content
		assertEquals("400 The value filter[color does not fit the field filter.", text(call("GET", "/pets?filter%5Bcolor=red", null)));
		// A JSON parse error in query content is reported like an unreadable request body.
		assertEquals("400 The request body cannot be read: Unexpected end-of-input within/between Object entries",
				text(call("GET", "/pets?meta=%7B%22page%22", null)));
		// None of the bad requests reached a service.
		assertNull(input);
	}

	@Test
	public void jsonBodyToTheServiceInput() throws Exception {
		call("POST", "/pets", "{\"id\": 7, \"name\": \"50%25\", \"born\": \"2020-02-29\", \"owner\": {\"since\": \"2021-05-01T12:00:00Z\"}, \"color\": \"brown\"}",
				"Content-Type", "application/json; charset=utf-8");
		Values pet = in("requestBody/Pet");
		// id is read-only; weight takes its default; color is an extra property
		assertEquals("[name, born, weight, owner, color]", Arrays.toString(pet.getValueKeys()));
		assertEquals("50%25", pet.get("name"));
		assertEquals(new Date(1582934400000L), pet.get("born"));
		// weight was not sent, so it takes its default, 1.5.
		assertEquals(1.5, pet.get("weight"));
		assertEquals(new Date(1619870400000L), pet.getValues("owner").get("since"));
		// a top-level array, and a composed (allOf) body split over its members
		call("PUT", "/pets", "[{\"name\": \"a\"}, {\"name\": \"b\", \"weight\": 2}]", "Content-Type", "application/json");
		IData[] pets = (IData[]) in("requestBody").get("Pets");
		assertEquals("{name=b, weight=2.0}", pets[1].toString());
		call("POST", "/shapes", "{\"x\": 1, \"label\": \"p\"}", "Content-Type", "application/json");
		// The composed body is split into one record for each allOf member, all under untitled_1.
		assertEquals("{Point={x=1}, untitled_1={label=p}}", in("requestBody/untitled_1").toString());
	}

	@Test
	public void xmlBodyToTheServiceInput() throws Exception {
		String pet = "<p:pet xmlns:p=\"urn:pets\" id=\"7\"><name>Rex</name><weight>2</weight><tags><tag>a</tag><tag>b</tag></tags>"
				+ "<owner><name>Ann</name></owner></p:pet>";
		// born is inserted right after the name to test date conversion from XML.
		call("POST", "/pets", pet.replaceFirst("Rex</name>", "50%25</name><born>2020-02-29</born>"), "Content-Type", "application/xml");
		// a date field converted as from JSON
		assertEquals(new Date(1582934400000L), in("requestBody/Pet").remove("born"));
		assertEquals("{name=50%25, weight=2.0, tags=[a, b], owner={name=Ann}}", in("requestBody/Pet").toString());
		// a wrapped list whose items carry an attribute and a wrapped list
		call("PUT", "/pets", "<pets>" + pet + "<p:pet xmlns:p=\"urn:pets\"><name>Bo</name></p:pet></pets>", "Content-Type", "application/xml");
		IData[] pets = (IData[]) in("requestBody").get("Pets");
		assertEquals("{name=Rex, weight=2.0, tags=[a, b], owner={name=Ann}}", pets[0].toString());
		// Bo lacks weight and owner, so weight takes its default and owner is an empty record.
		assertEquals("{name=Bo, weight=1.5, owner={}}", pets[1].toString());
	}

	@Test
	public void serviceOutputToTheResponseByAcceptType() throws Exception {
		answer = reply("201", "Pet", () -> doc("id", 7L, "name", "Rex", "born", new Date(1582934400000L), "secret", "s",
				"keys", new byte[][] { "hi".getBytes() }, "color", "brown"));
		// The service output is a single Pet under status 201 and is written without its wrapper.
		ProtocolState json = call("POST", "/pets", "{}", "Content-Type", "application/json");
		// one document unwrapped, write-only secret dropped, date and bytes as text, the default weight, an extra property
		assertEquals("201 {\"id\":7,\"name\":\"Rex\",\"born\":\"2020-02-29\",\"weight\":1.5,\"keys\":[\"aGk=\"],\"color\":\"brown\"}",
				text(json));
		assertEquals("application/json", json.getResponseContentType());
		ProtocolState xml = call("POST", "/pets", "{}", "Content-Type", "application/json", "Accept", "application/xml;q=0.9, */*");
		assertEquals("201 <?xml version=\"1.0\" encoding=\"UTF-8\"?><p:pet id=\"7\" xmlns:p=\"urn:pets\"><name>Rex</name><born>2020-02-29</born>"
				+ "<weight>1.5</weight><keys>aGk=</keys><owner></owner><color>brown</color></p:pet>", text(xml));
		// a list as a top-level array, by default (no Accept) and for */*
		answer = reply("200", "Pets", () -> new IData[] { doc("name", "a"), doc("name", "b", "tags", new String[] { "t" }) });
		assertEquals("200 [{\"name\":\"a\",\"weight\":1.5},{\"name\":\"b\",\"weight\":1.5,\"tags\":[\"t\"]}]", text(call("GET", "/pets", null)));
		assertEquals(text(call("GET", "/pets", null)), text(call("GET", "/pets", null, "Accept", "*/*")));
		assertEquals("200 <?xml version=\"1.0\" encoding=\"UTF-8\"?><pets><p:pet xmlns:p=\"urn:pets\"><name>a</name><owner></owner></p:pet>"
				+ "<p:pet xmlns:p=\"urn:pets\"><name>b</name><tags><tag>t</tag></tags><owner></owner></p:pet></pets>",
				text(call("GET", "/pets", null, "Accept", "application/xml")));
		// HEAD: no body; a status documented only by default
		assertEquals("200", text(call("HEAD", "/pets", null)));
		// andThen replaces the output of reply, so only the 409 status it set remains, and the
		// body comes from the Error under default.
		answer = reply("409", "default", () -> null).andThen(v -> doc("default", doc("Error", doc("code", 409, "message", "taken"))));
		assertEquals("409 {\"code\":409,\"message\":\"taken\"}", text(call("POST", "/pets", "{}", "Content-Type", "application/json")));
	}

	@Test
	public void mediaTypeAndFailuresGive415And400And500() throws Exception {
		assertEquals("415 The media type text/csv of the Content-Type header is not supported.",
				text(call("POST", "/pets", "a,b", "Content-Type", "text/csv")));
		// An unsupported Accept type gives 415, as an unsupported Content-Type does.
		assertEquals("415 The media type text/csv of the Accept header is not supported.", text(call("GET", "/pets", null, "Accept", "text/csv")));
		assertEquals(400, call("POST", "/pets", "{\"name\": ", "Content-Type", "application/json").getResponseCode());
		assertEquals("400 XML document structures must start and end within the same entity.",
				text(call("POST", "/pets", "<p:pet xmlns:p=\"urn:pets\">", "Content-Type", "application/xml")));
		answer = in -> {
			throw new IllegalStateException("store down");
		};
		// An exception thrown by the service becomes a 500 carrying its message.
		assertEquals("500 store down", text(call("GET", "/pets/1", null)));
	}

	@Test
	public void jsonExtraPropertiesThroughTheirSchemaAndNotSchemasAsTheyAre() throws Exception {
		answer = reply("200", "untitled_1", () -> doc("any", doc("n", 1)));
		ProtocolState state = call("POST", "/owners", "{\"team\": \"t\", \"ann\": {\"name\": \"Ann\", \"since\": \"2021-05-01T12:00:00Z\"}, \"bo\": {\"name\": \"Bo\"}}",
				"Content-Type", "application/json");
		Values owners = in("requestBody/untitled_1");
		// Extra properties keep the order in which the request sent them.
		assertEquals("[team, ann, bo]", Arrays.toString(owners.getValueKeys()));
		// The since of ann is converted to Date through its schema.
		assertEquals(new Date(1619870400000L), owners.getValues("ann").get("since"));
		assertEquals("{name=Bo}", owners.getValues("bo").toString());
		// The output "any" is written back as it was given.
		assertEquals("200 {\"any\":{\"n\":1}}", text(state));
	}
}

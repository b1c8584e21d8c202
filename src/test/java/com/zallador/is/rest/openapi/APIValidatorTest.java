/*
 * Checks APIValidator's rules, each on a small OpenAPI 3.0.3 YAML document that breaks only that
 * rule. refusal puts a fixed openapi and info header in front of the test's text, parses it with
 * OpenAPIGenerateTest.parse and runs validate. It returns the InvalidDocumentException message, or
 * null when the document passes. op builds one GET path with the given parameters. Passing the
 * parser's messages shows that they are reported in place of the validator's own rules.
 */
package com.zallador.is.rest.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zallador.is.rest.openapi.exception.InvalidDocumentException;

import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.Collections;

import org.junit.Test;

/** The validator's rules, each on a document that breaks only that rule. */
public class APIValidatorTest {

	static String refusal(String doc) {
		return refusal("", doc, false);
	}

	/**
	 * The validator's message for the document, null when it passes. Without the parser's messages
	 * the rules are checked even where the parser complains too.
	 */
	static String refusal(String info, String doc, boolean parserMessages) {
		// info is added inside the info braces, for example ", contact: {email: nobody}".
		String text = "openapi: 3.0.3\ninfo: {title: V, version: '1'" + info + "}\n" + doc;
		SwaggerParseResult parsed = OpenAPIGenerateTest.parse(text);
		try {
			// The validator gets the parsed model and also the raw text, which it searches for
			// repeated paths.
			new APIValidator(parsed.getOpenAPI(), parserMessages ? parsed.getMessages() : Collections.emptyList(), text).validate();
			return null;
		} catch (InvalidDocumentException e) {
			return e.getMessage();
		}
	}

	static String op(String path, String params) {
		// For example, op("/a", "[]") gives path /a with a GET that has no parameters and a 200
		// response.
		return "paths:\n  " + path + ":\n    get:\n      parameters: " + params + "\n      responses: {'200': {description: ok}}\n";
	}

	@Test
	public void pathRules() {
		String p = "{name: id, in: path, required: true, schema: {type: string}}";
		assertEquals(null, refusal(op("/a/{id}", "[" + p + "]")));
		// Here the id parameter is declared but the template /a has no {id}.
		assertEquals("Path parameters are not in the path template: [id]", refusal(op("/a", "[" + p + "]")));
		String undeclared = op("/a/{id}/{x}", "[" + p + "]");
		// Parser messages win over every rule.
		assertEquals("[paths.'/a/{id}/{x}'. Declared path parameter x needs to be defined as a path parameter in path or operation level]",
				refusal("", undeclared, true));
		// Without parser messages, the undeclared {x} is caught by the validator's own rule.
		assertEquals("Path template placeholders are not declared as path parameters: [x]", refusal(undeclared));
		// Swaps required: true for required: false.
		assertEquals("Path parameters must be required: [id]", refusal(op("/a/{id}", "[" + p.replace("true", "false") + "]")));
		assertEquals("A path must not have a query string: /a?b", refusal(op("/a?b", "[]")));
		assertEquals("The path template /a/{y} matches the same URLs as another path.",
				refusal(op("/a/{x}", "[]") + op("/a/{y}", "[]").substring("paths:\n".length())));
		assertEquals("Parameters of style deepObject must have an object schema: [f]",
				refusal(op("/a", "[{name: f, in: query, style: deepObject, schema: {type: string}}]")));
		// a deepObject schema given by $ref: the schema it names must be an object
		String ref = op("/a", "[{name: f, in: query, style: deepObject, schema: {$ref: '#/components/schemas/F'}}]");
		// The $ref is followed, so an object schema under components passes and a string schema is
		// refused.
		assertEquals(null, refusal(ref + "components:\n  schemas:\n    F: {type: object}\n"));
		assertEquals("Parameters of style deepObject must have an object schema: [f]",
				refusal(ref + "components:\n  schemas:\n    F: {type: string}\n"));
		assertEquals("Operations list the same tag more than once: [t]",
				refusal("paths:\n  /a:\n    get:\n      tags: [t, u, t]\n      responses: {'200': {description: ok}}\n"));
	}

	@Test
	public void securityRules() {
		String ok = op("/a", "[]");
		String schemes = "components:\n  securitySchemes:\n    b: {type: http, scheme: basic}\n";
		assertEquals(null, refusal(ok + schemes + "security: [{b: []}]\n"));
		// optional security in a document without components
		assertEquals(null, refusal(ok + "security: [{}]\n"));
		assertEquals("A security scheme of type http with scheme basic must not have a bearerFormat.",
				refusal(ok + schemes.replace("basic}", "basic, bearerFormat: JWT}")));
		assertEquals("Global security names schemes that components/securitySchemes does not declare: [k]",
				refusal(ok + schemes + "security: [{k: []}]\n"));
		// Without components, the same message comes as when components lacks k.
		assertEquals("Global security names schemes that components/securitySchemes does not declare: [k]",
				refusal(ok + "security: [{k: []}]\n"));
		assertEquals("Operation security names schemes that components/securitySchemes does not declare: [k]",
				refusal(ok.replace("get:\n", "get:\n      security: [{k: []}]\n") + schemes));
		// the same scheme in two requirement entries
		assertEquals("Global security lists a scheme more than once: [b]", refusal(ok + schemes + "security: [{b: []}, {b: []}]\n"));
		assertEquals("Operation security lists a scheme more than once: [b]",
				refusal(ok.replace("get:\n", "get:\n      security: [{b: []}, {b: []}]\n") + schemes));
	}

	@Test
	public void serverAndInfoRules() {
		String ok = op("/a", "[]");
		assertEquals(null, refusal(ok + "servers: [{url: 'https://h/v1'}]\n"));
		assertEquals("A server URL must not have a query string: https://h?x=1", refusal(ok + "servers: [{url: 'https://h?x=1'}]\n"));
		// An empty url counts as missing.
		assertEquals("Each server must have a URL.", refusal(ok + "servers: [{url: ''}]\n"));
		assertEquals(null, refusal(", contact: {email: a.b@c.org, url: 'https://c.org'}, license: {name: L, url: 'http://l.org/x'}", ok, false));
		assertEquals("Invalid contact email: nobody", refusal(", contact: {email: nobody}", ok, false));
		assertEquals("Invalid URL: c.org", refusal(", contact: {url: c.org}", ok, false));
		// Only schemes usable for a web link pass; file:/l is refused.
		assertEquals("Invalid URL: file:/l", refusal(", license: {name: L, url: 'file:/l'}", ok, false));
	}

	@Test
	public void duplicatePathsParserErrorsAndResponseCodes() {
		// The parser reports the duplicate itself; without its messages the raw text check finds it.
		String doc = "paths:\n  /a: {}\n  /b: {}\n  /a: {}\n";
		assertEquals("[Duplicate field /a in `null`]", refusal("", doc, true));
		assertEquals("The document has a path more than once.", refusal(doc));
		assertEquals(null, refusal("paths:\n  /a: {}\n  /b: {}\n"));
		// "4XX" and "DEFAULT" pass but "4xx" does not, so the range letter must be upper case
		// while default is accepted in upper case.
		APIValidator.validateResponseCode("4XX");
		APIValidator.validateResponseCode("DEFAULT");
		try {
			APIValidator.validateResponseCode("4xx");
			fail();
		} catch (InvalidDocumentException e) {
			assertEquals("Invalid response code 4xx: use three digits, a range such as 4XX, or default.", e.getMessage());
		}
	}
}

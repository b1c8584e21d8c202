/*
 * Checks how SchemaFactory maps each kind of property of one OpenAPI document to a server field:
 * primitives, arrays, objects, references, maps, not and composed schemas. Before each test, setUp
 * parses DOC anew and registers document types for Pet, Code and Matrix under s.api_.docTypes. It
 * then picks component T, whose properties the helper field converts one at a time. Because data
 * is rebuilt for each test, the untitled_N names of queued inline schemas start again at
 * untitled_1 in every test that expects them.
 */
package com.zallador.is.rest.openapi.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.openapi.OpenAPIGenerateTest;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Each kind of schema to its field. */
public class SchemaRulesTest {

	/**
	 * Loose and Gone get no document type. Loose shows an unregistered object reference being
	 * expanded, and Gone points at a schema that does not exist.
	 */
	static final String DOC = """
			openapi: 3.0.3
			info: {title: S, version: '1'}
			paths: {}
			components:
			  schemas:
			    Pet: {type: object, properties: {name: {type: string}}}
			    Code: {type: string, maxLength: 3}
			    Matrix: {type: array, items: {type: integer}}
			    Loose: {type: object, properties: {n: {type: integer}}}
			    Gone: {$ref: '#/components/schemas/Nothing'}
			    T:
			      type: object
			      required: [s]
			      properties:
			        s: {type: string, maxLength: 5, nullable: true}
			        i: {type: integer, format: int64}
			        list: {type: array, minItems: 1, items: {type: string}}
			        rows: {type: array, items: {$ref: '#/components/schemas/Matrix'}}
			        grid: {type: array, items: {type: array, items: {type: string}}}
			        pet: {$ref: '#/components/schemas/Pet'}
			        code: {$ref: '#/components/schemas/Code'}
			        loose: {$ref: '#/components/schemas/Loose'}
			        byRef: {type: object, additionalProperties: {$ref: '#/components/schemas/Pet'}}
			        inline: {type: object, additionalProperties: {type: integer}}
			        closed: {type: object, additionalProperties: false, not: {$ref: '#/components/schemas/Pet'}}
			        notPet: {not: {$ref: '#/components/schemas/Pet'}}
			        notText: {not: {type: string}}
			        all: {allOf: [{$ref: '#/components/schemas/Pet'}, {type: object, properties: {x: {type: string}}}]}
			        one:
			          oneOf: [{$ref: '#/components/schemas/Pet'}, {type: string}]
			          discriminator: {propertyName: kind, mapping: {p: '#/components/schemas/Pet', q: Other}}
			""";

	OpenAPIData data;
	Schema<?> t;

	@Before
	public void setUp() {
		data = OpenAPIGenerateTest.data(OpenAPIGenerateTest.parse(DOC).getOpenAPI(), "s");
		// Only these three get document types; the tests expect a reference field to become an
		// NSRecordRef only for such a target.
		for (String name : new String[] { "Pet", "Code", "Matrix" })
			data.setDoctype(name, NSName.create("s.api_.docTypes", name));
		t = data.getOpenAPI().getComponents().getSchemas().get("T");
	}

	/**
	 * Takes T's schema for the property, or null when property is null, lets SchemaFactory choose
	 * the schema kind and builds the field under the property's name. isRef is passed through, and
	 * the tests show it decides whether references and arrays stay references or are expanded and
	 * wrapped.
	 */
	NSField field(String property, boolean isRef) throws SwaggerBuilderException {
		Schema<?> schema = property == null ? null : t.getProperties().get(property);
		return SchemaFactory.getInstance().getSchema(property, schema).getField(data, property, schema, data.getDoctypes(), isRef);
	}

	/**
	 * Gives the names of the record's direct child fields, such as [name]; a field that is not an
	 * NSRecord makes the cast throw.
	 */
	static String names(NSField record) {
		return Arrays.toString(Arrays.stream(((NSRecord) record).getFields()).map(NSField::getName).toArray());
	}

	@Test
	public void primitivesAreOptionalStringOrObjectFields() throws Exception {
		NSField s = field("s", true);
		// s is listed as required yet comes out optional here, because required is applied only on
		// the enclosing record, as the whole-T check below shows.
		assertEquals(1, s.getType());
		assertTrue(s.isOptional() && s.isJSONSchemaExtension());
		assertEquals(Integer.valueOf(5), s.getJsonSchemaProperties().getMaxLength());
		OpenAPIProperties i = field("i", true).getJsonSchemaProperties();
		assertEquals("integer int64", i.getType() + " " + i.getFormat());
		// The JSON type and format are kept as schema properties, while the field type differs
		// from that of s.
		assertEquals(3, field("i", true).getType());
		// No schema at all (a header with neither schema nor content) is a string.
		assertEquals(1, field(null, true).getType());
	}

	@Test
	public void arraysAndObjects() throws Exception {
		NSField list = field("list", true);
		// The array shows up as one dimension on the field, and minItems 1 is kept in its schema
		// properties.
		assertEquals("list 1 1", list.getName() + " " + list.getDimensions() + " " + list.getJsonSchemaProperties().getMinItems());
		// An inline array (isRef false) is wrapped in a record of its name.
		NSField wrapped = field("list", false);
		assertEquals("list 2 [untitled]", wrapped.getName() + " " + wrapped.getType() + " " + names(wrapped));
		// An array item that is itself an array component becomes a record reference.
		NSRecordRef rows = (NSRecordRef) field("rows", true);
		// The array of Matrix gives one dimension, and Matrix's own inner array is left to its
		// document type.
		assertEquals("s.api_.docTypes:Matrix 1", rows.getTargetName() + " " + rows.getDimensions());
		// An inline one keeps its level: a list of records, each holding the inner list.
		NSField grid = field("grid", true);
		// The outer array puts one dimension on the record and the inner array one on its untitled
		// child, so both levels survive.
		assertEquals("grid 2 1 [untitled] 1", grid.getName() + " " + grid.getType() + " " + grid.getDimensions() + " " + names(grid)
				+ " " + ((NSRecord) grid).getFields()[0].getDimensions());

		// Converting T whole applies required: s becomes mandatory while i stays optional, and the
		// required list is copied into the record's properties.
		NSField whole = SchemaFactory.getInstance().getSchema("T", t).getField(data, "T", t, data.getDoctypes(), true);
		assertEquals(2, whole.getType());
		assertFalse(((NSRecord) whole).getFieldByName("s").isOptional());
		assertTrue(((NSRecord) whole).getFieldByName("i").isOptional());
		assertEquals("[s]", whole.getJsonSchemaProperties().getRequired().toString());
	}

	@Test
	public void referencesBecomeRecordRefsOnlyForRegisteredNonPrimitives() throws Exception {
		assertEquals("s.api_.docTypes:Pet", ((NSRecordRef) field("pet", true)).getTargetName().toString());
		// Without isRef, or for a target with no document type, the target is expanded.
		assertEquals("[name]", names(field("pet", false)));
		// Loose has no document type, so even with isRef the field is a record holding Loose's own
		// properties under the property name.
		NSField loose = field("loose", true);
		assertEquals("loose [n]", loose.getName() + " " + names(loose));
		// Code is registered but is a string schema, so the reference gives a plain field that
		// carries Code's maxLength of 3.
		NSField code = field("code", true);
		assertEquals("code 1 3", code.getName() + " " + code.getType() + " " + code.getJsonSchemaProperties().getMaxLength());
		// A reference to a missing schema makes RefType throw, naming the unresolved pointer,
		// instead of returning a field.
		try {
			Schema<?> gone = data.getOpenAPI().getComponents().getSchemas().get("Gone");
			new RefType().getField(data, "gone", gone, data.getDoctypes(), true);
			fail();
		} catch (SwaggerBuilderException e) {
			assertEquals("The reference #/components/schemas/Nothing cannot be resolved.", e.getMessage());
		}
	}

	@Test
	public void mapsAndNotNameDoctypes() throws Exception {
		// A map whose values reference a registered schema records that document type's name as
		// additionalProperties.
		assertEquals("s.api_.docTypes:Pet", field("byRef", true).getJsonSchemaProperties().getAdditionalProperties());
		// An inline schema is queued as a document type under the next untitled key.
		assertEquals("s.api_.docTypes:untitled_1", field("inline", true).getJsonSchemaProperties().getAdditionalProperties());
		assertEquals("integer", data.getInlineSchemas().get("untitled_1").getType());
		// additionalProperties false stays false, and the not on the same object still names Pet's
		// document type.
		OpenAPIProperties closed = field("closed", true).getJsonSchemaProperties();
		assertEquals("false s.api_.docTypes:Pet", closed.getAdditionalProperties() + " " + closed.getNot());
		NSField notPet = field("notPet", true);
		assertEquals("3 s.api_.docTypes:Pet", notPet.getType() + " " + notPet.getJsonSchemaProperties().getNot());
		// An inline not schema is queued like the inline map value; it takes untitled_2 because
		// this test already used untitled_1.
		assertEquals("s.api_.docTypes:untitled_2", field("notText", true).getJsonSchemaProperties().getNot());
	}

	@Test
	public void composedSchemasListTheirMembers() throws Exception {
		NSField all = field("all", true);
		// allOf members become child fields: the reference under its schema name, and the inline
		// object under a queued untitled name. The same names are listed as allOf, and oneOf stays
		// unset.
		assertEquals("[Pet, untitled_1]", names(all));
		assertEquals("[Pet, untitled_1]", Arrays.toString(all.getJsonSchemaProperties().getAllOf()));
		assertNull(all.getJsonSchemaProperties().getOneOf());
		OpenAPIProperties one = field("one", true).getJsonSchemaProperties();
		assertEquals("[Pet, untitled_1]", Arrays.toString(one.getOneOf()));
		// Mapping values that point at a registered component become document type names, while q,
		// which is not a pointer, stays as written.
		assertEquals("{p=s.api_.docTypes:Pet, q=Other}", one.getDiscriminator().getMapping().toString());
	}
}

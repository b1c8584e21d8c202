/*
 * Builds one record from a composed schema. Each allOf, anyOf and oneOf member becomes a field of
 * that record through addFields, and a not schema adds one more field. The record's OpenAPI
 * properties then store, for each list, the names of the fields it produced, together with the
 * discriminator and descriptive attributes. Reference members are deduplicated across all three
 * lists through one shared map, so a $ref named in several lists yields a single field. Unnamed
 * members get generated names from the counter.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.openapi.OpenAPIServiceBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComposedType implements SchemaType {

    /**
     * Per-instance count used only by computeName. It only grows, so two unnamed members built by
     * the same instance get distinct suffixes, such as untitledKey_1 and untitledKey_2.
     */
    private int counter = 0;

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {
        ComposedSchema composedSchema = (ComposedSchema) schema;

        List<Schema> allOf = composedSchema.getAllOf();
        List<Schema> anyOf = composedSchema.getAnyOf();
        List<Schema> oneOf = composedSchema.getOneOf();
        Schema not = composedSchema.getNot();

        NSRecord nsRecord = new NSRecord(openAPIData.getNamespace(), name, 0);
        OpenAPIProperties openAPIProperties = new OpenAPIProperties();
        // Keyed by the $ref string and shared by the three addFields calls. If Pet appears in both
        // allOf and oneOf, both lists name the same field and the record holds it once.
        Map<String, OpenAPIServiceBuilder.FieldNames> addedRef = new HashMap<>();

        //no validation of mutual exclusiveness of allof, anyOf and oneOf
        if (allOf != null && !allOf.isEmpty()) {
            String[] allOfFields = addFields(nsRecord, allOf, openAPIData, tempDoctypes, true, addedRef);
            openAPIProperties.setAllOf(allOfFields);
        }

        if (anyOf != null && !anyOf.isEmpty()) {
            String[] anyOfFields = addFields(nsRecord, anyOf, openAPIData, tempDoctypes, true, addedRef);
            openAPIProperties.setAnyOf(anyOfFields);
        }

        if (oneOf != null && !oneOf.isEmpty()) {
            String[] oneOfFields = addFields(nsRecord, oneOf, openAPIData, tempDoctypes, true, addedRef);
            openAPIProperties.setOneOf(oneOfFields);
        }

        if (not != null) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, not);
            // The not schema is always built with isRef true. Without a name it gets the untitled
            // key plus the next counter value, and that field name is what setNot records.
            NSField field = schemaType.getField(openAPIData, computeName(not.getName(), openAPIData.getUntitledKey()), not, tempDoctypes, true);
            nsRecord.addField(field);
            openAPIProperties.setNot(field.getName());
        }

        openAPIProperties.setDiscriminator(getDiscriminator(composedSchema, tempDoctypes));
        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setDefaultValue(schema.getDefault());		
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());

        nsRecord.setJson(true);
        nsRecord.setJsonSchemaProperties(openAPIProperties);
        
        return nsRecord;
    }

    /**
     * Returns one field name per list entry, in list order, so the array length always equals the
     * list size. A field is only added to nsRecord for an entry not already covered by addedRef.
     */
    private String[] addFields(NSRecord nsRecord, List<Schema> schemaList, OpenAPIData openAPIData, Map<String, NSName> tempDoctypes, boolean isRef, Map<String, OpenAPIServiceBuilder.FieldNames> addedRef) throws SwaggerBuilderException {

        String[] allOfFields = new String[schemaList.size()];
        String fieldName;

        int i = 0;
        for (Schema schema : schemaList) {
            fieldName = null;
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(schema.getName(), schema);

            // Taken for direct references and for arrays whose items are a reference. Both kinds
            // are tracked by the referenced $ref, so the plain and array uses of one definition
            // are told apart only by the scalar and array slots below.
            if (schemaType instanceof RefType || (schema instanceof ArraySchema && ((ArraySchema) schema).getItems().get$ref() != null)) {

                String ref = null;
                boolean isArray = false, exists = false;

                if (schemaType instanceof RefType) {
                    ref = schema.get$ref();
                } else {
                    ref = ((ArraySchema) schema).getItems().get$ref();
                    isArray = true;
                }

                // The first time a ref is seen it gets an empty FieldNames entry. Its scalar and
                // array slots are then filled independently as fields are built.
                OpenAPIServiceBuilder.FieldNames fieldNames = addedRef.get(ref);
                if (fieldNames == null) {
                    fieldNames = new OpenAPIServiceBuilder.FieldNames();
                    addedRef.put(ref, fieldNames);
                }

                // An entry of the same shape was already added, so the existing field name is
                // reused and no new field is built.
                if (isArray && !Strings.isEmpty(fieldNames.array)) {
                    exists = true;
                    allOfFields[i] = fieldNames.array;
                }

                if (!isArray && !Strings.isEmpty(fieldNames.scalar)) {
                    exists = true;
                    allOfFields[i] = fieldNames.scalar;
                }

                if (!exists) {
                    NSField body = schemaType.getField(openAPIData, schema.getName(), schema, tempDoctypes, true);
                    // The slot is chosen from the built field's dimensions rather than from
                    // isArray. A dimension of 0 fills the scalar slot, and anything else fills the
                    // array slot.
                    int bodyDim = body.getDimensions();
                    if (bodyDim == 0) {
                        if (!Strings.isEmpty(fieldNames.array)) {
                            // If the array slot for this ref is already filled, the scalar field
                            // gets _1 appended, for example Pet becomes Pet_1. This keeps the two
                            // fields of one record from sharing a name. The branch at the next
                            // else does the same in the other direction.
                            body.setName(body.getName() + "_1");
                        }
                        fieldNames.scalar = body.getName();
                    } else {
                        if (!Strings.isEmpty(fieldNames.scalar)) {
                            body.setName(body.getName() + "_1");
                        }
                        fieldNames.array = body.getName();
                    }

                    nsRecord.addField(body);
                    allOfFields[i] = body.getName();
                }

            } else {
                //Compute the whole tree and then add to the list
                fieldName = computeName(schema.getName(), openAPIData.getUntitledKey());
                // Non-reference members are never deduplicated. Each one is built fresh under its
                // own name, or under untitledKey_n when it has none, using the caller's isRef.
                NSField field = schemaType.getField(openAPIData, fieldName, schema, tempDoctypes, isRef);

                nsRecord.addField(field);
                allOfFields[i] = field.getName();
            }
            i++;
        }

        return allOfFields;
    }

    /**
     * An empty or null name is replaced by the untitled key and the incremented counter, e.g.
     * counter 2 gives untitledKey_3. A non-empty name is returned unchanged and does not advance
     * the counter.
     */
    private String computeName(String name, String untitledKey) {
        if (Strings.isEmpty(name)) {
            counter++;
            return untitledKey + "_" + counter;
        }
        return name;
    }
}

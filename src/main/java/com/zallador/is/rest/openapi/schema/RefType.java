/*
 * Resolves a $ref schema and either links it or expands it. A definition already registered in
 * tempDoctypes becomes a record reference when the caller asks for references, and it is
 * non-primitive or a consecutive array. Otherwise the target schema is expanded inline by the type
 * the factory picks for it. isParentArray is set by an enclosing array builder before getField is
 * called.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.openapi.reference.ReferenceResolver;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.text.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.util.RefUtils;

import java.util.Map;
import java.util.ResourceBundle;

public class RefType implements SchemaType {

    /**
     * True once setParentArray(true) has been called. It is used only to detect an array whose
     * items reference another array.
     */
    boolean isParentArray = false;

    public RefType() {
    }

    @Override
    public void setParentArray(boolean parentArray) {
        isParentArray = parentArray;
    }

    protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef)
            throws SwaggerBuilderException {

        // For #/components/schemas/Pet this gives Pet, which is looked up among the component
        // schemas first.
        String defName = RefUtils.computeDefinitionName(schema.get$ref());

        Schema refSchema = openAPIData.getOpenAPI().getComponents().getSchemas().get(defName);
        if (refSchema == null) { 
        	//References to nested JSON nodes, e.g. schemas/Body/properties/user, are not
            //among the component schemas, so resolve them directly
        	refSchema = (Schema) ReferenceResolver.resolve(openAPIData.getOpenAPI(), schema.get$ref());
        }    		

        if (refSchema == null) {
        	// Neither lookup found the target, so building stops with a message carrying the
        	// unresolved $ref.
        	throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]{schema.get$ref()}));
        }

        boolean isPrimitive = computeIfPrimitive(schema, openAPIData);
        boolean isConsecutiveArray = false; //check for consecutive arrays. Its not allowed to mark a Doctype as wrapped, if it contains an array, which also has to be wrapped
        if (isParentArray && refSchema instanceof ArraySchema) {
            isConsecutiveArray = true;
        }

        // A registered object definition becomes a record reference when isRef is true. A
        // registered string, number, integer, boolean or array target is expanded inline instead.
        // The exception is a consecutive array, which is still linked.
        if (isRef && (!isPrimitive || isConsecutiveArray) && tempDoctypes.containsKey(defName)) {

            // Without a caller-supplied name, the field is named after the definition, e.g. Pet.
            NSRecordRef recordRef = new NSRecordRef(openAPIData.getNamespace(), (name == null) ? defName : name, tempDoctypes.get(defName), 0);
            recordRef.setJson(true);
            recordRef.setOptional(true);
            return recordRef;
        }

        SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, refSchema);
        
        // Expansion passes isRef through unchanged, so nested references inside the target follow
        // the same linking rule.
        return schemaType.getField(openAPIData, (name == null) ? defName : name, refSchema, tempDoctypes, isRef);
    }

    /**
     * Resolves the ref the same way as getField and classifies the target by its type. The four
     * scalar types and array return true. A target with no type but its own $ref is classified by
     * recursing on that ref. Any other target, such as an object, returns false.
     */
    private boolean computeIfPrimitive(Schema schema, OpenAPIData openAPIData) throws SwaggerBuilderException {
        
        String defName = RefUtils.computeDefinitionName(schema.get$ref());
        Schema refSchema = openAPIData.getOpenAPI().getComponents().getSchemas().get(defName);
        if (refSchema == null) { 
        	//References to nested JSON nodes, e.g. schemas/Body/properties/user, are not
            //among the component schemas, so resolve them directly
        	refSchema = (Schema) ReferenceResolver.resolve(openAPIData.getOpenAPI(), schema.get$ref());
        }    		

        if (refSchema == null) {
        	throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]{schema.get$ref()}));
        }
        
        String refType = refSchema.getType();
        boolean isPrimitive = false;

        if ("string".equals(refType) || "integer".equals(refType) || "number".equals(refType) || "boolean".equals(refType)) {
            isPrimitive = true;
        } else if ("array".equals(refType)) {
            ((ArraySchema) refSchema).getItems().getType();
            isPrimitive = true;
        } else {
            if (refType == null && !Strings.isEmpty(refSchema.get$ref())) {
                isPrimitive = computeIfPrimitive(refSchema, openAPIData);
            }
        }

        return isPrimitive;
    }
}

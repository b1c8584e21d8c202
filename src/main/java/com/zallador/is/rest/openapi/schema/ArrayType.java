package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class ArrayType implements SchemaType {

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema, Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {
        ArraySchema arraySchema = (ArraySchema) schema;
        Schema itemSchema = arraySchema.getItems();

        SchemaType itemSchemaType = SchemaFactory.getInstance().getSchema(name, itemSchema);
        // Lets the item type know it sits directly inside an array, so a referenced item that is
        // itself an array counts as a consecutive array.
        itemSchemaType.setParentArray(true);
        // A referenced array keeps the caller's name on the item field; an inline array uses the
        // untitled key, because the wrapping record below carries the real name. An item that is
        // itself an array is built as an inline array (wrapped in a record), so no level is lost.
        NSField field = itemSchemaType.getField(openAPIData, (isRef) ? name : openAPIData.getUntitledKey(), itemSchema, tempDoctypes, !(itemSchema instanceof ArraySchema));
        // Dimension 1 turns the single item field into a list of items.
        field.setDimensions(1);
        
        OpenAPIProperties openAPIProperties = (OpenAPIProperties)field.getJsonSchemaProperties();
        if (openAPIProperties == null){
        	openAPIProperties = new OpenAPIProperties();    	
        }
        
        //Set the array related properties on the field
        
        if(Strings.isEmpty(openAPIProperties.getTitle())) {
        	openAPIProperties.setTitle(arraySchema.getTitle());
        }
        if(Strings.isEmpty(openAPIProperties.getDescription())) {
        	openAPIProperties.setDescription(arraySchema.getDescription());
        }
        openAPIProperties.setMaxItems(arraySchema.getMaxItems());
        openAPIProperties.setMinItems(arraySchema.getMinItems());
        openAPIProperties.setUniqueItems(arraySchema.getUniqueItems());
        
        openAPIProperties.setWrappedXML(getXMLProperty(arraySchema.getXml()));
        
        field.setJson(true);
        field.setJsonSchemaProperties(openAPIProperties);
        
        //This is an inline array, wrap the field and return
        if (!isRef) {
            NSRecord record = new NSRecord(openAPIData.getNamespace(), name, 0);
            record.setJson(true);
            record.addField(field);
            return record;
        }
        
        return field;
    }
}

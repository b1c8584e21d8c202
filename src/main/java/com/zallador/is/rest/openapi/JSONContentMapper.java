package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Optional;

/**
 * This class contains methods regarding the JSON document mapping.
 */
public class JSONContentMapper extends ContentMapper {

    /**
     * Maps the JSON document fields to the service inputs.
     *
     * @param contentData
     *            The values containing the JSON document fields.
     *
     * @param schema
     *            The input schema to be mapped from.
     *
     * @param inputRecord
     *            The destination inputRecord.
     *
     * @return The mapped pipeline or document values as {@link IData}.
     */
    protected IData mapContentToField(Values contentData, Schema schema, NSField inputRecord) {

        Values contentMapping = new Values();

        // Composed schemas other than NOT are split across their member records. A NOT schema
        // passes the decoded document through unchanged under the record name. All other schemas
        // go through mapDocument in the JSON-to-inputs direction.
        if (schema instanceof ComposedSchema
                && ((ComposedSchema) schema).getCompositionType() != ComposedSchema.CompositionType.NOT) {
            mapComposedDocumentToField(inputRecord, contentData, contentMapping);
        } else if (schema instanceof ComposedSchema
                && ((ComposedSchema) schema).getCompositionType() == ComposedSchema.CompositionType.NOT) {
            contentMapping.put(inputRecord.getName(), contentData);
        } else {
            mapDocument(inputRecord, contentData, contentMapping, false);

        }

        return contentMapping;

    }

    /**
     * Maps the JSON String fields to the service inputs.
     *
     * @param contentData
     *            The string containing the JSON document data.
     *
     * @param schema
     *            The document schema to be mapped from.
     *
     * @param record
     *            The destination record.
     *
     * @return The mapped pipeline or document values as {@link IData}.
     *
     * @throws ServiceException
     */
    protected IData mapStringContentToField(String contentData, Schema schema, NSField record) throws ServiceException {
        IDataJSONCoder jsonCoder = new IDataJSONCoder();
        IData decodedValues = null;
        try {
            decodedValues = jsonCoder.decode(new ByteArrayInputStream(contentData.getBytes(StandardCharsets.UTF_8)));
        } catch (InvalidDatatypeException | IOException e) {
            // Malformed JSON and read failures both surface as InvalidDataFormatException,
            // carrying the decoder's message.
            throw new InvalidDataFormatException(BundleUtil.getString(
                    BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.122", new Object[] { e.getMessage() }));
        }
        return mapContentToField(Values.use(decodedValues), schema, record);
    }

    /**
     * Maps the service outputs to JSON document fields.
     *
     * @param schema
     *            The response schema to be mapped to.
     *
     * @param destinationRecord
     *            The destination record.
     *
     * @param outputPipeline
     *            The output pipeline or document values containing the fields to be
     *            mapped.
     *
     * @return The mapped pipeline or document values as {@link IData}.
     */
    protected IData mapFieldToContent(Schema schema, NSField destinationRecord, Values outputPipeline) {
        Values contentMapping = new Values();
        // types 2 and 4 are document fields
        if (destinationRecord.getType() == 2 || destinationRecord.getType() == 4) {
            destinationRecord = ((NSRecord) destinationRecord).getFieldByName(schema.getFieldName());
            if (schema instanceof ComposedSchema
                    && ((ComposedSchema) schema).getCompositionType() != ComposedSchema.CompositionType.NOT) {
                mapComposedFieldsToDocument(destinationRecord, outputPipeline.getValues(schema.getFieldName()),
                        contentMapping);
            } else {
                mapDocument(destinationRecord, outputPipeline.get(schema.getFieldName()), contentMapping,
                        true);
            }
        }
        // A mapped document list is rewrapped under "$rootArray" so the body is a top-level JSON
        // array. A single document is unwrapped so its fields become the top-level object: {order:
        // {id: 1}} becomes {id: 1}.
        if (contentMapping.getValuesArray(destinationRecord.getName()) != null) {
            contentMapping.put("$rootArray", contentMapping.getValuesArray(destinationRecord.getName()));
            contentMapping.remove(destinationRecord.getName());
        } else if (contentMapping.getValues(destinationRecord.getName()) != null) {
            contentMapping = contentMapping.getValues(destinationRecord.getName());
        }
        return contentMapping;
    }

    /**
     * Mapping logic for primitive fields.
     *
     * @param record
     *            The destination field.
     *
     * @param objData
     *            The source value to be mapped from.
     *
     * @param values
     *            The destination pipeline or document.
     *
     * @param fieldToDocument
     *            True if service outputs to JSON document mapping, else false to
     *            map JSON data to service inputs.
     *
     */
    private void mapPrimitivefield(NSField record, Object objData, Values values, boolean fieldToDocument) {
        // Outbound values are only formatted. Inbound values are formatted to the field type as
        // they were decoded, without undoing percent-escapes.
        if (fieldToDocument) {
            values.put(record.getName(), formatContent(record, objData));
        } else {
            values.put(record.getName(), formatData(record, objData));
        }
    }

    /**
     * Maps the service input fields to JSON document fields.
     *
     * @param destinationRecord
     *            The destination record.
     *
     * @param sourcePipelineValues
     *            The source pipeline or document values.
     *
     * @param destinationPipelineValues
     *            The destination pipeline or document values.
     */
    private void mapComposedFieldsToDocument(NSField destinationRecord, Values sourcePipelineValues,
            Values destinationPipelineValues) {
        // The mapped fields of every composed member are merged into one flat document, so allOf
        // members come out as a single JSON object.
        Values composedPipeline = new Values();
        NSField[] fields = ((NSRecord) destinationRecord).getFields();
        for (NSField fld : fields) {
            Values body = sourcePipelineValues.getValues(fld.getName());
            Values values = new Values();
            mapDocument(fld, body, values, true);
            composedPipeline.copyFrom(values.getValues(fld.getName()));

        }
        destinationPipelineValues.put(destinationRecord.getName(), composedPipeline);

    }

    /**
     * Iterates each source element in objDataArray and maps to destination
     * representation.
     *
     * @param record
     *            The destination record.
     *
     * @param objDataArray
     *            The source data array to be mapped from.
     *
     * @param pipelineValues
     *            The destination pipeline or document values.
     *
     * @param fieldToDocument
     *            True if service outputs to JSON document mapping, else false to
     *            map JSON data to service inputs.
     */
    private void mapDocumentArray(NSField record, Object[] objDataArray, Values pipelineValues, boolean fieldToDocument) {
        // Null elements are skipped and the index advances only for mapped items, so the array
        // keeps its original length with nulls at the end: [a, null, b] becomes [a', b', null].
        if (objDataArray instanceof IData[]) {
            IData[] array = new IData[objDataArray.length];
            int index = 0;
            for (IData item : (IData[]) objDataArray) {
                if (item != null) {
                    array[index] = mapArraFields(record, Values.use(item), fieldToDocument);
                    index += 1;
                }
            }
            pipelineValues.put(record.getName(), array);

        } else {
            // Primitive lists are formatted as a whole rather than element by element.
            if (fieldToDocument)
                pipelineValues.put(record.getName(), formatContentArr(record, objDataArray));
            else
                pipelineValues.put(record.getName(), formatDataArr(record, objDataArray));
        }

    }

    /**
     * Maps each field of sourceItem to the destinationRecord
     * logic.
     *
     * @param destinationRecord
     *            The destination record.
     *
     * @param sourceItem
     *            The source array item to be mapped from.
     *
     * @param fieldToDocument
     *            True if service outputs to JSON document mapping, else false to
     *            map JSON data to service inputs.
     * @return values The destination document values
     *
     */
    private Values mapArraFields(NSField destinationRecord, Values sourceItem, boolean fieldToDocument) {
        // Each declared field is removed from the source item as it is read. Whatever keys remain
        // are the undeclared properties handed to mapAdditionalFields. The caller's item is
        // modified.
        Values values = new Values();
        NSField[] fields = ((NSRecord) destinationRecord).getFields();
        for (NSField chField : fields) {
            Object value = sourceItem.get(chField.getName());
            sourceItem.remove(chField.getName());
            Optional<Object> object = getDefaultValueIfEmpty(Optional.ofNullable(value), chField);
            mapDocument(chField, object.orElse(null), values, fieldToDocument);
        }

        if (sourceItem.size() > 0) {
            mapAdditionalFields(Optional.ofNullable(destinationRecord), sourceItem, values, fieldToDocument);
        }
        return values;
    }

    /**
     * Logic to handle mapping of composed fields.
     *
     * If the composed type is NOT, then the source is put as it is.
     *
     * @param destinationRecord
     *            The destination record.
     *
     * @param sourceField
     *            The source Object to be mapped from, either a document or a
     *            document array.
     *
     * @param content
     *            The destination pipeline or document.
     *
     * @param fieldToDocument
     *            True if service outputs to JSON document mapping, else false to
     *            map JSON data to service inputs.
     *
     */
    private void mapComposedDocuments(Optional<NSField> destinationRecord, Optional<Object> sourceField, Values content,
            boolean fieldToDocument) {
        // A record carrying both a composition and a not keyword takes both branches below, and
        // the not branch writes last.
        Optional<OpenAPIProperties> properties = destinationRecord.map(NSField::getJsonSchemaProperties)
                .map(OpenAPIProperties.class::cast);
        Optional<OpenAPIProperties> composeProperties = properties.filter(prop -> {
            return prop.getAllOf() != null || prop.getOneOf() != null || prop.getAnyOf() != null;
        });

        composeProperties.ifPresent(prop -> {
            // The source must be a document (Values) here; any other type fails the cast.
            if (fieldToDocument)
                destinationRecord
                        .ifPresent(rec -> sourceField.ifPresent(doc -> mapComposedFieldsToDocument(rec, (Values) doc, content)));
            else
                destinationRecord
                        .ifPresent(rec -> sourceField.ifPresent(doc -> mapComposedDocumentToField(rec, (Values) doc, content)));

        });

        Optional<OpenAPIProperties> notProperties = properties.filter(prop -> {
            return prop.getNot() != null;
        });

        notProperties.ifPresent(prop -> {
            destinationRecord.ifPresent(rec -> sourceField.ifPresent(doc -> content.put(rec.getName(), doc)));
        });

    }

    /**
     * Maps the source document to the destination record based on the dimension.
     *
     * @param record
     *            The destination record.
     *
     * @param document
     *            The source document to be mapped from.
     *
     * @param pipelineValues
     *            The destination document values.
     *
     * @param fieldToDocument
     *            True if service outputs to JSON document mapping, else false to
     *            map JSON data to service inputs.
     */
    private void mapDocument(NSField record, Object document, Values pipelineValues, boolean fieldToDocument) {

        // A null source writes no key at all, so an absent field stays absent in the destination.
        if (document == null) {
            return;
        }

        // The referenced record is resolved first so that readOnly, writeOnly and composition
        // properties come from the referenced type.
        Optional<NSField> actuaField = Optional.ofNullable(getRefRecord(Optional.ofNullable(record)));

        Optional<NSField> jsonSchemaRecord = actuaField.filter(NSField::isJSONSchemaExtension);

        Optional<OpenAPIProperties> properties = jsonSchemaRecord.map(NSField::getJsonSchemaProperties)
                .map(OpenAPIProperties.class::cast);

        boolean isReadOnly = properties.map(OpenAPIProperties::getReadOnly).filter(Boolean::booleanValue)
                .orElse(false);

        boolean isWriteOnly = properties.map(OpenAPIProperties::getWriteOnly).filter(Boolean::booleanValue)
                .orElse(false);

        // readOnly fields are dropped when mapping inbound JSON, and writeOnly fields are dropped
        // when building the response.
        if (!fieldToDocument && isReadOnly) {
            return;
        }

        if (fieldToDocument && isWriteOnly) {
            return;
        }

        Optional<OpenAPIProperties> compProperties = properties.filter(prop -> {
            return prop.getAllOf() != null || prop.getOneOf() != null || prop.getAnyOf() != null
                    || prop.getNot() != null;
        });

        if (compProperties.isPresent()) {
            mapComposedDocuments(actuaField, Optional.ofNullable(document), pipelineValues, fieldToDocument);
            return;
        }

        // Dimension 1 is a list. A Values containing "$rootArray" is the wrapper form of a
        // top-level JSON array and is unwrapped first. Dimensions above 1 map nothing.
        if (record.getDimensions() == 1) {
            if (document instanceof Values && ((Values) document).containsKey("$rootArray")) {
                mapDocumentArray(record, (Object[]) ((Values) document).get("$rootArray"), pipelineValues, fieldToDocument);
            } else {
                mapDocumentArray(record, (Object[]) document, pipelineValues, fieldToDocument);
            }
        } else if (record.getDimensions() == 0) {
            // types 2 and 4 are document fields
            if (record.getType() == 2 || record.getType() == 4) {
                mapRecord((NSRecord) record, (Values) document, pipelineValues, fieldToDocument);
            } else {
                mapPrimitivefield(record, document, pipelineValues, fieldToDocument);
            }
        }
    }

    /**
     * Maps the request body values to the child records of the composed
     * document record.
     *
     * @param document
     *            The JSON document record.
     *
     * @param body
     *            The request body containing the JSON payload.
     *
     * @param pipelineValues
     *            The destination document values.
     *
     */
    private void mapComposedDocumentToField(NSField document, Values body, Values pipelineValues) {
        // Keys are removed from body as each member consumes them, so a property matched by an
        // earlier member is not seen by later ones. Members that map no fields are left out.
        if (body == null) {
            return;
        }
        Values composedPipeline = new Values();
        NSField[] composedFields = ((NSRecord) document).getFields();
        for (NSField fld : composedFields) {
            Values values = new Values();
            NSRecord record = (NSRecord) fld;
            for (NSField childField : record.getFields()) {
                String key = childField.getName();
                Optional<Object> object = getDefaultValueIfEmpty(Optional.ofNullable(body.get(key)), childField);
                body.remove(key);
                mapDocument(childField, object.orElse(null), values, false);

            }
            if (values.size() > 0) {
                composedPipeline.put(fld.getName(), values);
            }
        }
        pipelineValues.put(document.getName(), composedPipeline);
    }

    /**
     * Maps the source document to the record field.
     *
     * @param record
     *            The destination record.
     *
     * @param objData
     *            The document containing the JSON payload.
     *
     * @param pipelineValues
     *            The destination pipeline values.
     *
     * @param fieldToDocument
     *            True if service outputs to JSON document mapping, else false to
     *            map JSON data to service inputs.
     *
     */
    private void mapRecord(NSRecord record, Values objData, Values pipelineValues, boolean fieldToDocument) {
        // Consumed keys are removed from objData, so only undeclared properties reach
        // mapAdditionalFields. The record key is always written, even when the result is empty.
        Values values = new Values();
        for (NSField childField : record.getFields()) {
            String key = childField.getName();
            Optional<Object> object = getDefaultValueIfEmpty(Optional.ofNullable(objData.get(key)), childField);
            objData.remove(key);
            mapDocument(childField, object.orElse(null), values, fieldToDocument);
        }
        if (objData.size() > 0) {
            mapAdditionalFields(Optional.ofNullable(record), objData, values, fieldToDocument);
        }
        pipelineValues.put(record.getName(), values);
    }

    /**
     * Maps the additional JSON input properties to the document.
     *
     * @param refRecord
     *            The destination record.
     *
     * @param objValues
     *            The source values containing the additional properties.
     *
     * @param content
     *            The destination document values.
     *
     * @param fieldToDocument
     *            True if service outputs to JSON document mapping, else false to
     *            map JSON data to service inputs.
     *
     */
    private void mapAdditionalFields(Optional<NSField> refRecord, Values objValues, Values content, boolean fieldToDocument) {

        // An absent additionalProperties, or "true"/"false" in any case, copies leftover
        // properties as they are. Any other value is looked up as a namespace node and cast to a
        // document type.
        Optional<String> additionalProperty = refRecord.filter(NSField::isJSONSchemaExtension)
                .map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast)
                .map(OpenAPIProperties::getAdditionalProperties);

        Optional<String> schemaProperty = additionalProperty
                .filter(prop -> !prop.equalsIgnoreCase("true") && !prop.equalsIgnoreCase("false"));

        Optional<NSRecord> schema = schemaProperty.map(prop -> Namespace.current().getNode(prop))
                .map(NSRecord.class::cast);

        if (schema.isPresent()) {
            // Each extra property is mapped through the schema record, or through its first field
            // when the value is not a document. It is then stored under its own key, and the
            // temporary entry named after the schema (or its first field) is removed. The schema
            // must have at least one field.
            for (Enumeration<String> objKeys = objValues.keys(); objKeys.hasMoreElements();) {
                String key = objKeys.nextElement();
                Optional<Object> value = Optional.ofNullable(objValues.get(key));

                Optional<Object> valuesObject = value.filter(val -> val instanceof Values);
                valuesObject.ifPresent(val -> mapDocument(schema.get(), val, content, fieldToDocument));
                if (!valuesObject.isPresent()) {
                    value.ifPresent(val -> schema
                            .ifPresent(schm -> mapDocument(schema.get().getField(0), val, content, fieldToDocument)));
                }
                String mappedName = valuesObject.isPresent() ? schema.get().getName() : schema.get().getField(0).getName();
                content.put(key, content.remove(mappedName));
            }

        } else {
            content.copyFrom(objValues);
        }
    }

}

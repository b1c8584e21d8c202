package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.CValues;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.openapi.models.XMLProperty;
import com.wm.lang.widl.WattException;
import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Optional;
import java.util.ResourceBundle;

public class XMLContentMapper extends ContentMapper {

	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	/**
	 * A composed schema (allOf, anyOf, oneOf) requires every child element in the payload; a NOT
	 * schema passes the raw content through; any other schema requires the element to be present.
	 * A missing element throws InvalidDataFormatException.
	 */
	private IData mapContent(Schema schema, Optional<NSField> field, Values xmlData) {
		Values pipeline = new Values();
		// A list is found by its own (wrapper) XML name; a single reference by its document type's.
		Optional<Object> content = field
				.map(presentField -> getElement(Optional.ofNullable(presentField.getDimensions() == 1 ? presentField
						: getRefRecord(field)), xmlData, presentField.getName()));
		if (schema instanceof ComposedSchema
				&& ((ComposedSchema) schema).getCompositionType() != ComposedSchema.CompositionType.NOT) {
			// For a composed schema, every decomposed field must be present
			// in the payload
			NSField[] fields = field.map(NSRecord.class::cast).map(NSRecord::getFields).orElse(new NSField[0]);
			for (NSField fld : fields) {
				// adds the namespace to the field name if applicable
				String elementName = getElementName(getXMLProperty(fld), fld.getName());
				// Each pass overwrites content, so after the loop it holds only the element of the
				// last child field, and that is what parseComposedSchema receives.
				content = Optional.ofNullable(xmlData.getValues(elementName));
				if (!content.isPresent())
					throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.122",
							new Object[] { "Request payload does not match the schema." }));
			}
			// Parse each field of the composed field and add it to pipeline
			parseComposedSchema(field, content, pipeline);

		} else if (schema instanceof ComposedSchema
				&& ((ComposedSchema) schema).getCompositionType() == ComposedSchema.CompositionType.NOT) {
			// Parse field for Composed Not Schema and add it to pipeline

			content.ifPresent(presentContent -> pipeline.put(field.get().getName(), presentContent));
		} else {
			if (!content.isPresent()) {
				throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.122",
						new Object[] { "Request payload does not match the schema." }));
			}
			// content is reassigned inside the composed branch, so it is not effectively final and
			// the lambda below needs this separate final reference.
			Optional<Object> contentCopy = content;
			// Parse field for nonComposed schema and add it to pipeline
			content.ifPresent(cont -> parseContent(field, contentCopy, pipeline));
		}
		return pipeline;
	}

	@Override
	protected IData mapContentToField(Values body, Schema schema, NSField field) throws ServiceException {

		// The already parsed XML document arrives under the "node" key.
		Values xmlData = getDocumentForXMLNode(body.get("node"));
		return mapContent(schema, Optional.ofNullable(field), xmlData);
	}

	@Override
	protected IData mapStringContentToField(String xmlString, Schema schema, NSField field) throws ServiceException {
		IData pipeline = null;
		try {
			// Parse failures surface as a ServiceException.
			Document node = new Document(xmlString, null, null, false);
			Values xmlData = getDocumentForXMLNode(node);
			pipeline = mapContent(schema, Optional.ofNullable(field), xmlData);
		} catch (WMDocumentException e) {
			throw new ServiceException(e);
		}

		return pipeline;
	}

	/**
	 * Only record (2) and record reference (4) fields produce output; for any other type the
	 * pipeline stays empty.
	 */
	@Override
	protected IData mapFieldToContent(Schema schema, NSField field, Values data) {
		Values pipeline = new Values();
		// 2 = record, 4 = record reference
		if (field.getType() == 2 || field.getType() == 4) {
			// Retrieve the field from the NSRecord using the fieldName from the
			// schema
			field = ((NSRecord) field).getFieldByName(schema.getFieldName());

			if (schema instanceof ComposedSchema
					&& ((ComposedSchema) schema).getCompositionType() != ComposedSchema.CompositionType.NOT) {
				mapComposedFields(field, data.getValues(schema.getFieldName()), pipeline);
			} else {
				// Map field to the pipeline
				mapField(Optional.of(field), Optional.ofNullable(data.get(schema.getFieldName())), pipeline);
			}

		}

		return pipeline;
	}

	private void mapPrimitivefield(NSField field, Values values, Object obj) {

		// retrieve the values from the XML property of the field
		XMLProperty xml = getXMLProperty(field);
		// Set elementName to fieldname
		String elementName = field.getName();
		// if there is an XML name specified for the field, get the value from the xmlProperty
		if (xml != null && xml.getName() != null)
			elementName = xml.getName();

		// if xmlAttribute is true, set the elementName = "@" + elementName;
		if (xml != null && xml.isAttribute() != null && xml.isAttribute())
			elementName = "@" + elementName;

		// Put the elementName and obj value to the pipeline
		values.put(elementName, formatContent(field, obj));
	}

	private XMLProperty getXMLProperty(NSField field) {
		field = getRefRecord(Optional.ofNullable(field));
		XMLProperty xml = null;
		// Retrieve the xmlProperty value from the field properties
		if (field != null && field.isJSONSchemaExtension()) {
			OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
			if (properties != null)
				xml = properties.getXml();

		}
		return xml;
	}

	/**
	 * Array fields without their own XML property fall back to the wrapper's, so items still get a
	 * name and namespace.
	 */
	private XMLProperty getXMLPropertyForArrays(NSField field) {
		field = getRefRecord(Optional.ofNullable(field));
		XMLProperty xml = null;
		if (field != null && field.isJSONSchemaExtension()) {
			OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
			if (properties != null) {
				xml = properties.getXml();
				if (xml == null)
					xml = properties.getWrappedXML();
			}
		}
		return xml;
	}

	private void mapArrayFields(NSField field, Values[] data, Values values) {

		// Loop through each array member and map the fields to the values
		IData[] mapperArray = Arrays.stream(data).map(dt -> mapArrayRecord(field, dt)).toArray(IData[]::new);

		addArrayElementToPipeline(values, field, mapperArray);

	}

	/**
	 * Consumes value: every declared child key is removed after mapping, so the keys still left in
	 * it are the extra properties handled below.
	 */
	private Values mapArrayRecord(NSField field, Values value) {
		Values fieldVal = new Values();
		// Retrieve each element of the array
		NSField[] fields = ((NSRecord) field).getFields();
		Arrays.stream(fields).forEach(fld -> {
			Values val = new Values();

			String key = fld.getName();
			// Map the field to the field for the array
			mapField(Optional.ofNullable(fld), Optional.ofNullable(value.get(key)), val);

			fieldVal.copyFrom(val);

			value.remove(key);
		});

		if (value.size() > 0) {
			mapAdditionalFields(Optional.ofNullable(field), value, fieldVal, true);
		}

		// Add a namespace to the element if applicable
		addNamespaceToElement(fieldVal, getXMLPropertyForArrays(field));
		return fieldVal;
	}

	private void addNamespaceToElement(Values values, XMLProperty xmlProperty) {
		// if the namespace is specified in the field, add the namespace to the
		// element
		if (xmlProperty != null && xmlProperty.getNamespace() != null) {

			String xmlns = xmlProperty.getNamespace();
			String nsKey = "@xmlns";
			if (xmlProperty.getPrefix() != null)
				nsKey = nsKey + ":" + xmlProperty.getPrefix();

			values.put(nsKey, xmlns);
		}
	}

	/**
	 * Wrapped arrays become {wrapper: {item: array}}; otherwise the item entry is copied straight
	 * into values. The wrapper's namespace is added in both cases. Nothing is written when the
	 * field has no JSON schema properties.
	 */
	private void addArrayElementToPipeline(Values values, NSField field, Object dataArray) {
		Values val = new Values();

		String arrElementName = getElementName(getXMLPropertyForArrays(field), field.getName());
		val.put(arrElementName, dataArray);

		// Retrieve the properties from the field
		OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
		if (properties != null) {
			// retrieve the wrappedXML value from the field properties
			XMLProperty wrappedXml = properties.getWrappedXML();
			String wrapElement = getElementName(wrappedXml, field.getName());

			addNamespaceToElement(val, wrappedXml);

			if (wrappedXml != null && wrappedXml.isWrapped() != null && wrappedXml.isWrapped())
				values.put(wrapElement, val);
			else
				values.copyFrom(val);
		}

	}

	/**
	 * Every subschema is mapped on its own, and its element content is merged flat into one
	 * element. The root name is the composed field's name unless a child has an XML name; the last
	 * such child wins.
	 */
	private void mapComposedFields(NSField composedField, Values obj, Values values) {
		Values composedPipeline = new Values();
		NSField[] fields = ((NSRecord) composedField).getFields();
		String rootName = composedField.getName();
		// Retrieve each element of the composed field
		for (NSField field : fields) {
			Values data = obj.getValues(field.getName());
			// Map the field to the field in the composed schema
			Values val = new Values();
			mapField(Optional.ofNullable(field), Optional.ofNullable(data), val);
			XMLProperty xml = getXMLProperty(field);
			String elementName = field.getName();
			// if the field's xmlProperty is defined, use xmlProperty name or
			// field name
			elementName = getElementName(xml, elementName);

			if (xml != null && xml.getName() != null)
				rootName = elementName;
			// Add the mapped field to the composed field pipeline
			composedPipeline.copyFrom(val.getValues(elementName));
		}

		addXMLElementToPipeline(composedField, composedPipeline, values, rootName);
	}

	/**
	 * Maps pipeline data to XML. Write-only fields never appear in output, as in OpenAPI. The
	 * checks run in order: composed schema, NOT schema, one-dimensional array, then primitive and
	 * record; each of the first three returns early.
	 */
	private void mapField(Optional<NSField> record, Optional<Object> content, Values pipeline) {
		Optional<NSField> jsonSchemaRecord = record.filter(NSField::isJSONSchemaExtension);
		Optional<OpenAPIProperties> properties = jsonSchemaRecord.map(NSField::getJsonSchemaProperties)
				.map(OpenAPIProperties.class::cast);
		boolean isWriteOnly = properties.map(OpenAPIProperties::getWriteOnly).filter(Boolean::booleanValue).orElse(false);
		if (isWriteOnly) {
			return;
		}
		// Map the field for composed schema
		Optional<OpenAPIProperties> nonNotProperties = properties
				.filter(p -> p.getAllOf() != null || p.getAnyOf() != null || p.getOneOf() != null);
		if (nonNotProperties.isPresent()) {
			record.ifPresent(rec -> content.ifPresent(cont -> mapComposedFields(rec, (Values) cont, pipeline)));
			return;
		}
		// Parse the Not schema
		Optional<OpenAPIProperties> notProperties = properties.filter(p -> p.getNot() != null);
		if (notProperties.isPresent()) {
			jsonSchemaRecord.ifPresent(jsr -> content.ifPresent(cont -> pipeline.put(jsonSchemaRecord.get().getName(), cont)));
			return;
		}
		// Parse the array field to the pipeline
		Optional<NSField> arrayRecord = record.filter(rec -> rec.getDimensions() == 1);
		// Only one-dimensional fields are arrays here; fields with other dimensions continue to
		// the checks below.
		if (arrayRecord.isPresent()) {
			// Parse record array fields
			if (arrayRecord.get().getType() == 2 || arrayRecord.get().getType() == 4)
				content.map(cont -> Arrays.stream((Object[]) cont).map(o -> Values.use((IData) o)).toArray(Values[]::new))
						.ifPresent(cont -> mapArrayFields(arrayRecord.get(), cont, pipeline));
			// Parse primitive array fields
			else
				content.map(Object[].class::cast)
						.ifPresent(cont -> addArrayElementToPipeline(pipeline, arrayRecord.get(),
								formatContentArr(arrayRecord.get(), cont)));
			return;
		}

		// Map primitive fields (1 = string, 3 = object)
		Optional<NSField> primitiveField = record
				.filter(rec -> rec.getType() == 1 || rec.getType() == 3);
		// Primitive and record mapping both run; mapRecord does nothing unless the field is an
		// NSRecord, so only one of them writes.
		primitiveField.ifPresent(field -> content.ifPresent(cont -> mapPrimitivefield(field, pipeline, cont)));
		// map record field
		mapRecord(record, content, pipeline);
	}

	/**
	 * Removes each declared child from bodyData as it is mapped; leftovers are additional
	 * properties and go inside the record element, as for array items.
	 */
	private void mapRecord(Optional<NSField> field, Optional<Object> content, Values pipeline) {
		Optional<NSRecord> record = field.filter(fld -> fld instanceof NSRecord).map(NSRecord.class::cast);

		Optional<Values> bodyData = content.filter(candidate -> candidate instanceof Values).map(Values.class::cast);

		Optional<NSField[]> fields = record.map(NSRecord::getFields);
		// Map each element in the record field
		fields.ifPresent(flds -> {
			Values val = new Values();
			Arrays.stream(flds).forEach(childField -> {

				Optional<Object> object = bodyData.map(body -> body.get(childField.getName()));
				bodyData.ifPresent(body -> body.remove(childField.getName()));

				object = getDefaultValueIfEmpty(object, childField);
				// map the value to the child field
				mapField(Optional.ofNullable(childField), object, val);
			});
			bodyData.filter(body -> body.size() > 0)
					.ifPresent(body -> mapAdditionalFields(field, body, val, true));

			addXMLElementToPipeline(field.get(), val, pipeline, field.get().getName());
		});

	}

	private void addXMLElementToPipeline(NSField field, Values fieldValue, Values values, String elementName) {
		XMLProperty xmlProperty = getXMLProperty(field);
		// Add the namespace to the element
		addNamespaceToElement(fieldValue, xmlProperty);
		// add the element to the pipeline
		values.put(getElementName(xmlProperty, elementName), fieldValue);
	}

	/**
	 * Parses XML data into the pipeline. Read-only fields are skipped, since they do not belong in
	 * a request. Properties come from the resolved reference, while the array check and the
	 * pipeline key use the field as given.
	 */
	private void parseContent(Optional<NSField> record, Optional<Object> content, Values pipeline) {
		Optional<NSField> actualRecord = Optional.ofNullable(getRefRecord(record));
		Optional<NSField> jsonSchemaRecord = actualRecord.filter(NSField::isJSONSchemaExtension);
		Optional<OpenAPIProperties> properties = jsonSchemaRecord.map(NSField::getJsonSchemaProperties)
				.map(OpenAPIProperties.class::cast);
		boolean isReadOnly = properties.map(OpenAPIProperties::getReadOnly).filter(Boolean::booleanValue).orElse(false);

		// skip this field if it is read only
		if (isReadOnly) {
			return;
		}
		// Parse composed schema and add it to pipeline
		Optional<OpenAPIProperties> nonNotProperties = properties
				.filter(p -> p.getAllOf() != null || p.getAnyOf() != null || p.getOneOf() != null);
		if (nonNotProperties.isPresent()) {
			parseComposedSchema(jsonSchemaRecord, content, pipeline);
			return;
		}
		// Parse Not schema and add it to the pipeline
		Optional<OpenAPIProperties> notProperties = properties.filter(p -> p.getNot() != null);
		if (notProperties.isPresent()) {
			jsonSchemaRecord.ifPresent(jsr -> content.ifPresent(cont -> pipeline.put(jsonSchemaRecord.get().getName(), cont)));
			return;
		}

		// Parse each element of the array field and add it to the pipeline
		Optional<NSField> arrayRecord = record.filter(rec -> rec.getDimensions() == 1);
		if (arrayRecord.isPresent()) {
			Optional<Values> contentArray = content.filter(cont -> cont instanceof Values).map(Values.class::cast);
			// When the content carries a "$rootArray" entry, its Values array is parsed instead of
			// the content itself.
			Optional<Values> rootArray = contentArray.filter(cont -> cont.containsKey("$rootArray"));

			rootArray.ifPresent(rootArr -> parseContentArray(record,
					Optional.of(rootArr.getValuesArray("$rootArray")), pipeline));
			if (!rootArray.isPresent())
				parseContentArray(record, content, pipeline);
		} else
			parseContentData(record, content, pipeline);
	}

	/**
	 * Non-array content is wrapped in a one-item array, so an array field always receives an array
	 * in the pipeline.
	 */
	private void parseContentArray(Optional<NSField> record, Optional<Object> content, Values pipeline) {

		Optional<Object> arrayObject = content.filter(cont -> cont.getClass().isArray());
		if (arrayObject.isPresent()) {
			Optional<Values[]> valuesArray = content.filter(cont -> cont instanceof Values[])
					.map(Values[].class::cast);

			if (valuesArray.isPresent()) {
				IData[] mappedArray = Arrays.stream(valuesArray.get())
						.map(item -> parseArrayRecords(record, item)).toArray(IData[]::new);
				record.ifPresent(rec -> pipeline.put(rec.getName(), mappedArray));

			} else {
				Optional<Object[]> objectArray = content.filter(cont -> cont instanceof Object[]).map(Object[].class::cast);
				objectArray.ifPresent(objArray -> record.ifPresent(rec -> pipeline.put(rec.getName(), formatDataArr(rec, objArray))));
			}

		} else {
			Optional<Values> simpleValues = content.filter(cont -> cont instanceof Values).map(Values.class::cast);
			if (simpleValues.isPresent()) {
				record.ifPresent(rec -> pipeline.put(rec.getName(),
						new IData[] { parseArrayRecords(record, simpleValues.get()) }));
			} else {
				content.ifPresent(cont -> record.ifPresent(rec -> pipeline.put(rec.getName(), formatDataArr(rec, new Object[] {cont})))) ;
			}
		}
	}

	private Values parseArrayRecords(Optional<NSField> record, Values value) {
		Values values = new Values();

		Optional<NSField[]> fields = record.map(NSRecord.class::cast).map(NSRecord::getFields);

		fields.ifPresent(flds -> Arrays.stream(flds).forEach(field -> {
			// The element is looked up (and removed) as in parseContentData, so XML names, prefixes,
			// attributes and wrapped arrays of an item are found.
			NSField actualRecord = field.getType() == 4 && field.getDimensions() == 0 ? getRefRecord(Optional.of(field)) : field;
			Optional<Object> object = getDefaultValueIfEmpty(
					Optional.ofNullable(getElement(Optional.ofNullable(actualRecord), value, field.getName())), field);
			// parse the actual content
			parseContent(Optional.of(field), object, values);
		}));
		if (value.size() > 0) {
			mapAdditionalFields(record, value, values, false);
		}
		return values;
	}

	/**
	 * The XML name replaces the field name, then the prefix is put in front: name "Pet" with
	 * prefix "ns" gives "ns:Pet". With no property the name is returned unchanged; no "@" is added
	 * here.
	 */
	private String getElementName(XMLProperty property, String elementName) {
		Optional<XMLProperty> xmlProperty = Optional.ofNullable(property);
		elementName = xmlProperty.map(XMLProperty::getName).orElse(elementName);
		elementName = xmlProperty.map(XMLProperty::getPrefix).map(p -> p + ":").orElse("")
				+ elementName;
		return elementName;
	}

	/**
	 * For each subschema, every body key that names one of its child fields is parsed; a key can
	 * match several subschemas. Subschemas with no matches are left out, but the composed field is
	 * always written, even when empty.
	 */
	private void parseComposedSchema(Optional<NSField> record, Optional<Object> body, Values pipeline) {
		Values composedPipeline = new Values();
		Optional<NSField[]> composedFields = record.map(NSRecord.class::cast).map(NSRecord::getFields);
		// Parse each element of the composed field
		composedFields.ifPresent(cflds -> {
			Arrays.stream(cflds).forEach(field -> {
				Values values = new Values();
				Enumeration<String> keys = body.map(Values.class::cast).map(Values::keys)
						.orElse(Collections.emptyEnumeration());
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					Optional<Object> object = body.map(Values.class::cast).map(b -> b.get(key));
					Optional<NSField> childField = Optional.ofNullable(((NSRecord) field).getFieldByName(key));
					// Parse the content of each element
					childField.ifPresent(cf -> parseContent(childField, object, values));
				}
				if (values.size() > 0) {
					composedPipeline.put(field.getName(), values);
				}
			});

		});
		record.ifPresent(recrd -> pipeline.put(recrd.getName(), composedPipeline));
	}

	/**
	 * String fields are taken as text and object fields go through formatData; record
	 * fields are built child by child, with leftover keys added as additional properties.
	 */
	private void parseContentData(Optional<NSField> field, Optional<Object> content, Values pipeline) {
		// Parse string field and add it to the pipeline
		Optional<NSField> stringField = field.filter(f -> f.getType() == 1);
		stringField.ifPresent(f -> content.ifPresent(cont -> pipeline.put(field.get().getName(),
				content.get().toString())));

		// Parse Object field
		Optional<NSField> objectField = field.filter(f -> f.getType() == 3);
		objectField.ifPresent(f -> content.ifPresent(con -> pipeline.put(field.get().getName(),
				formatData(field.get(), content.get()))));

		// Parse record field
		Optional<NSRecord> record = field.filter(fld -> fld instanceof NSRecord).map(NSRecord.class::cast);

		Optional<Values> bodyData = content.filter(candidate -> candidate instanceof Values).map(Values.class::cast);

		Optional<NSField[]> fields = record.map(NSRecord::getFields);
		fields.ifPresent(flds -> {
			Values values = new Values();
			Arrays.stream(flds).forEach(childField -> {
				NSField actualRecord = childField;
				// resolve single record references to the referenced record
				if (childField.getType() == 4 && childField.getDimensions() == 0)
					actualRecord = getRefRecord(Optional.ofNullable(childField));
				// When content is not a Values, lookups run against an empty Values, so every
				// child gets null before defaults are applied.
				Optional<Object> element = Optional.ofNullable(getElement(Optional.ofNullable(actualRecord), bodyData.orElse(new Values()), childField.getName()));
				element = getDefaultValueIfEmpty(element, childField);
				parseContent(Optional.of(childField), element, values);
			});
			bodyData.filter(body -> body.size() > 0)
					.ifPresent(body -> mapAdditionalFields(field, body, values, false));

			pipeline.put(record.get().getName(), values);

		});
	}

	/**
	 * Looks up a field's element in the parsed XML and removes the key it read, so whatever stays
	 * in bodyData afterwards is treated by the caller as additional properties. Fields without a
	 * JSON schema extension are looked up by their plain field name.
	 */
	private Object getElement(Optional<NSField> field, Values bodyData, String fieldName) {
		field = field.filter(NSField::isJSONSchemaExtension);
		Optional<OpenAPIProperties> properties = field.map(NSField::getJsonSchemaProperties)
				.map(OpenAPIProperties.class::cast);

		// Get the xmlProperty from the field and use the values as element name
		Optional<XMLProperty> xmlProperty = field.map(this::getXMLProperty);
		// set the field name as elementName if XML name is not specified
		String elementName = xmlProperty.map(XMLProperty::getName).orElse(fieldName);
		// check if the field is not an attribute
		Optional<XMLProperty> nonAttributeProperty = xmlProperty
				.filter(prop -> prop.isAttribute() == null || !prop.isAttribute());
		// The prefix is added only for elements; attribute keys are built below as "@" plus the
		// unprefixed name.
		elementName = nonAttributeProperty.map(XMLProperty::getPrefix)
				.map(p -> p + ":").orElse("") + elementName;

		// check if the field is an array
		Optional<NSField> arrField = field.filter(f -> f.getDimensions() == 1);
		if (arrField.isPresent()) {
			// get the wrapped Xml properties from the field properties
			Optional<XMLProperty> wrappedXml = properties.map(OpenAPIProperties::getWrappedXML);
			elementName = wrappedXml.map(XMLProperty::getName).orElse(fieldName);
			elementName = wrappedXml.map(XMLProperty::getPrefix)
					.map(p -> p + ":").orElse("") + elementName;

			// A wrapped array sits inside a wrapper element; the items are taken from the
			// wrapper's first child key. If the wrapper is absent, the plain lookup further down
			// runs with the wrapper name.
			wrappedXml = wrappedXml.filter(f -> f.isWrapped() != null && f.isWrapped());
			// an unwrapped array is read directly from the element
			if (!wrappedXml.isPresent()) {
				elementName = xmlProperty.map(XMLProperty::getName).orElse(fieldName);
				elementName = xmlProperty.map(XMLProperty::getPrefix).map(p -> p + ":")
						.orElse("") + elementName;
				Object obj = bodyData.get(elementName);
				bodyData.remove(elementName);
				return obj;
			} else {
				Values wrapperElement = bodyData.getValues(elementName);
				if (wrapperElement != null) {
					String[] keys = wrapperElement.getValueKeys();
					Object obj = wrapperElement.get(keys[0]);
					wrapperElement.remove(keys[0]);
					bodyData.remove(elementName);
					return obj;
				}
			}
		}
		// if the element is an attribute, insert '@' as a prefix
		boolean isAttribute = xmlProperty.map(XMLProperty::isAttribute).filter(Boolean::booleanValue).orElse(false);
		if (isAttribute) {
			Object obj = bodyData.get("@" + elementName);
			bodyData.remove("@" + elementName);
			return obj;
		}
		Object obj = bodyData.get(elementName);
		bodyData.remove(elementName);
		return obj;
	}

	/**
	 * A parse or binding failure becomes InvalidDataFormatException with message 166.122, carrying
	 * the parser's message.
	 */
	private Values getDocumentForXMLNode(Object xmlNode) {
		Values xmlData = null;
		try {
			DocumentToRecordService dtrs = new DocumentToRecordService(new Values(), false);
			dtrs.setIsXTD(true);
			CValues values = (CValues) dtrs.bind(xmlNode);
			xmlData = Values.use(values.getData());
		}

		catch (WMDocumentException | WattReferenceException e) {
			throw new InvalidDataFormatException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.122",
					new Object[] { ((WattException) e).getMsgOnly() }));
		}
		return xmlData;
	}

	/**
	 * An additionalProperties of "true" or "false" (any case), or none at all, copies the extras
	 * unchanged; any other string is taken as the namespace name of a record that describes each
	 * extra value.
	 */
	private void mapAdditionalFields(Optional<NSField> field, Values values, Values pipeline, boolean fieldToDocument) {
		Optional<NSField> record = field.map(rec -> getRefRecord(field));
		Optional<String> additionalProperty = record.filter(NSField::isJSONSchemaExtension)
				.map(NSField::getJsonSchemaProperties).map(OpenAPIProperties.class::cast)
				.map(OpenAPIProperties::getAdditionalProperties);

		Optional<String> schemaProperty = additionalProperty
				.filter(prop -> !prop.equalsIgnoreCase("true") && !prop.equalsIgnoreCase("false"));
		Optional<NSRecord> schema = schemaProperty.map(prop -> Namespace.current().getNode(prop))
				.map(NSRecord.class::cast);

		if (schema.isPresent()) {
			parseAdditionalFields(schema, values, pipeline, fieldToDocument);
		} else
			pipeline.copyFrom(values);
	}

	/**
	 * Each extra value is mapped through the schema, which writes it under the schema's name; the
	 * result is then renamed to the original key. Non-record values are mapped only when the
	 * schema has exactly one field, and are renamed from that field's name.
	 */
	private void parseAdditionalFields(Optional<NSRecord> schema, Values values, Values pipeline,
			boolean fieldToDocument) {
		Enumeration<String> keys = values.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Optional<Object> value = Optional.ofNullable(values.get(key));

			Optional<Object> valuesObject = value.filter(val -> val instanceof Values);
			if (fieldToDocument) {
				// schema is always present here, because mapAdditionalFields calls this method
				// only in that case.
				valuesObject.ifPresent(val -> mapField(Optional.ofNullable(schema.get()), value, pipeline));

				schema.ifPresent(schm -> pipeline.put(key, pipeline.remove(schm.getName())));

				// map non-record values through the schema's single field
				if (!valuesObject.isPresent()) {
					schema.map(NSRecord::getFields).filter(flds -> flds.length == 1).map(flds -> flds[0]).ifPresent(fld -> {
						value.ifPresent(val -> mapField(Optional.of(fld), value, pipeline));
						pipeline.put(key, pipeline.remove(fld.getName()));
					});
				}
			} else {
				valuesObject.ifPresent(val -> parseContent(Optional.ofNullable(schema.get()), value, pipeline));

				schema.ifPresent(schm -> pipeline.put(key, pipeline.remove(schm.getName())));

				// parse non-record values through the schema's single field
				if (!valuesObject.isPresent()) {
					schema.map(NSRecord::getFields).filter(flds -> flds.length == 1).map(flds -> flds[0]).ifPresent(fld -> {
						value.ifPresent(val -> parseContent(Optional.of(fld), value, pipeline));
						pipeline.put(key, pipeline.remove(fld.getName()));
					});
				}
			}

		}
	}

}

package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.util.DateUtil;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.net.HttpInputStream;
import com.wm.util.Base64;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 *<p>Content mapper abstract class extends by all content mapping classes
 * The class has multiple methods to map the content between IData and IS field. 
 *   <li> mapContentToField 
 *   <li> mapFieldToContent  
 *   <li> mapStringContentToField 
 *   <br>
 * This class contains the methods to convert data in openapi
 * to appropriate JAVA type. (The content types are of string type in openapi, might need to be translated to appropriate types). 
 * <br>
 * There are four methods to format data appropriately according to the parameter type and converts them to Java datatypes.
 * 	<li> formatData - for single field 
 *  <li> formatDataArr - for array field 
 *  <li> formatContent - for single field which needs to be encoded
 *  <li> formatContentArr - for single array field which needs to be encoded
 * <br>
 * This class also contains other methods to read the data from input stream and map to exposed datatypes.
 */
public abstract class ContentMapper {

	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	/**
	 * Key reference for storing an array content in IData
	 */
	protected static final String ROOT_ARRAY_KEY = "$rootArray";
	private static final String CONTENT_STREAM_KEY = "contentStream";
	
	/**
	 * Method maps the encoded incoming content to IData according to
	 * the schema provided
	 *
	 * @param content - Incoming request content
	 * @param schema - Openapi schema
	 * @param field - Service field
	 * @return IData with mapped data
	 * @throws ServiceException - when there is an error while mapping the data
	 */
	protected abstract IData mapContentToField(Values content, Schema schema, NSField field) throws ServiceException;

	/**
	 * Method maps the decoded incoming content to IData according to
	 * the schema provided
	 * @param content - Incoming request content
	 * @param schema - Openapi schema
	 * @param field - Service field
	 * @return IData with mapped data
	 * @throws ServiceException - when there is an error while mapping the data
	 */
	protected abstract IData mapStringContentToField(String content, Schema schema, NSField field)
			throws ServiceException;

	/**
	 * Method which is used to map the field to IData
	 * according to the schema provided
	 *
	 * @param schema
	 * @param field
	 * @param output
	 * @return IData with mapped data
	 */
	protected abstract IData mapFieldToContent(Schema schema, NSField field, Values output);

	/**
	 * Method parses the given value based on the field type
	 *
	 * @param field
	 * @param object
	 * @return formatted data based on the field type provided
	 */
	protected static Object formatData(NSField field, Object object){

		try {
			switch (ParameterType.getParameterType(field)) {
			case BINARY:
				Optional<HttpInputStream> contentStream = Optional.ofNullable(object)
						.filter(obj -> obj instanceof Values)
						.map(Values.class::cast)
						.map(values -> values.get(CONTENT_STREAM_KEY))
						.map(HttpInputStream.class::cast);

					if(contentStream.isPresent()) {
						object = streamToByteArray(contentStream.get());
					} else {
						object = object.toString().getBytes();
					}
					
				break;
			case BIGINT:
				object = new BigInteger(object.toString());
				break;
			case BOOLEAN:
				object = Boolean.valueOf(object.toString());
				break;
			case BYTE:

				Optional<HttpInputStream> bytecontentStream = Optional.ofNullable(object).filter(obj -> obj instanceof Values).map(Values.class::cast)
				.map(values -> values.get(CONTENT_STREAM_KEY)).map(HttpInputStream.class::cast);

				if(bytecontentStream.isPresent()) {					
					object = Base64.decode(streamToString(bytecontentStream.get()).getBytes());
				} else {					
					object = Base64.decode(object.toString().getBytes());
				}

				break;
			case DATE:
				object = DateUtil.stringToDate(object.toString());
				break;
			case DATE_TIME:
				object = DateUtil.stringToDatetime(object.toString());
				break;
			case DECIMAL:
				object = new BigDecimal(object.toString());
				break;
			case DOUBLE:
				object = Double.valueOf(object.toString());
				break;
			case FLOAT:
				object = Float.valueOf(object.toString());
				break;
			case INTEGER:
				object = Integer.valueOf(object.toString());
				break;
			case LONG:
				object = Long.valueOf(object.toString());
				break;
			case STRING:
				object = object.toString();
				break;
			default:
				break;
			}
			return object;
		} catch(Exception e) {
			throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.121", new Object[]{object, field.getName()}));	
		}
	}

	/**
	 * Method parses the given value array based on the field type
	 *
	 * @param field
	 * @param object
	 * @return formatted data based on the field type provided
	 */
	protected static Object[] formatDataArr(NSField field, Object[] object) {
		switch (ParameterType.getParameterType(field)) {
		case BIGINT:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(BigInteger[]::new);
			break;
		case BOOLEAN:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(Boolean[]::new);
			break;
		case BYTE: case BINARY:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray();
			break;
		case DATE:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(Date[]::new);
			break;
		case DATE_TIME:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(Date[]::new);
			break;
		case DECIMAL:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(BigDecimal[]::new);
			break;
		case DOUBLE:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(Double[]::new);
			break;
		case FLOAT:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(Float[]::new);
			break;
		case INTEGER:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(Integer[]::new);
			break;
		case LONG:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(Long[]::new);
			break;
		case STRING:
			object = Arrays.stream(object).filter(Objects::nonNull)
			.map(s -> formatData(field, s))
			.toArray(String[]::new);
			break;
		default:
			break;
		}
		return object;
	}

	/**
	 * Method parses the given IS data based on the field type(used as a response)
	 *
	 * @param field
	 * @param object
	 * @return formatted data based on the field type provided
	 */
	protected static Object formatContent(NSField field, Object object) {
try {
		switch (ParameterType.getParameterType(field)) {
		case DATE:
			object = DateUtil.dateToString((Date) object);
			break;
		case DATE_TIME:
			object = DateUtil.datetimeToString((Date) object);
			break;
		case BYTE:
			object = new String(Base64.encode((byte[]) object));
			break;
		default:
			// only validates the value, the original object is returned
			formatData(field, object);
			break;
		}
		return object;
} catch(Exception e) {
	throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.121", new Object[]{object, field.getName()}));	
}
	}

	/**
	 * Method parses the given IS data array based on the field type(used as a response)
	 *
	 * @param field
	 * @param object
	 * @return formatted data based on the field type provided
	 */
	protected static Object formatContentArr(NSField field, Object[] object) {
		switch (ParameterType.getParameterType(field)) {
		case DATE:
			object = Arrays.stream(object)
					.map(s -> DateUtil.dateToString((Date) s))
					.toArray(String[]::new);
			break;
		case DATE_TIME:
			object = Arrays.stream(object)
					.map(s -> DateUtil.datetimeToString((Date) s))
					.toArray(String[]::new);
			break;
		case BYTE:
			object = Arrays.stream(object)
					.map(s -> new String(Base64.encode((byte[]) s)))
					.toArray(String[]::new);
			break;
		default:
			// only validates the values, the original array is returned
			formatDataArr(field, object);
			break;
		}
		return object;
	}

	/**
	 * Method to get the default values of the node if present.
	 * @param field
	 * @return Optional<Object> - Optional object
	 */
	protected Optional<Object> getDefaultValueIfEmpty(Optional<Object> object, NSField field) {
		if(!object.isPresent() && field.isJSONSchemaExtension()) {
			OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
			if(field.getDimensions() == 0) {
				object = Optional.ofNullable(properties.getDefaultValue());
			}
			if(field.getDimensions() == 1) {
				if(properties.getDefaultValue() != null) {
					object = Optional.ofNullable(new Object[] {properties.getDefaultValue()});
				}
			}
		}

		return object;
	}
	
	/**
	 * Method to convert an inputstream to bytearray
	 * @param stream
	 * @return A converted byte array
	 * @throws IOException 
	 */
	public static byte[] streamToByteArray (InputStream stream) throws IOException { 
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int bytesRead = 0;
		while ((bytesRead = stream.read(buffer)) != -1) {
			os.write(buffer, 0, bytesRead);
		}

		stream.close();
		os.flush();
		os.close();
		return os.toByteArray();
	}
	
	/**
	 * Method to get string out of inputstream
	 * @return String from stream
	 */
	public static String streamToString (InputStream stream) {
		return new BufferedReader(
			      new InputStreamReader(stream, StandardCharsets.UTF_8))
				    .lines()
				    .collect(Collectors.joining("\n"));
	}
	
		/**
	 * Method to getrecord of referred document
	 * 
	 * @return referred record, or the field itself
	 */
	protected NSField getRefRecord(Optional<NSField> field) {
		Optional<NSField> record = field.filter(f -> f.getType() == 4)
				.map(f -> (NSField) Namespace.current().getNode(((NSRecordRef) f).getTargetName()));
		return record.orElse(field.orElse(null));
	}

	/**
	 * Method to decode the parameter value
	 * @param parameterValue
	 * @return unescaped string according to it's specification
	 */
	protected String decodeParameters(Object parameterValue){
		
		try {
			return EncodeURL.unescape(parameterValue.toString().getBytes());
		} catch (UnsupportedEncodingException e) {			

			throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.129", new Object[]{parameterValue, e.getMessage()}));
		}
	}

}

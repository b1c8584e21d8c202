// Stand-in for the server's IDataJSONCoder: JSON text to Values and back, through Jackson.
package com.wm.util.coder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

public class IDataJSONCoder {
	private static final String ROOT_ARRAY = "$rootArray";
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
			.enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

	/**
	 * An object gives Values; a top-level array is put under "$rootArray"; no content gives an empty
	 * Values. Arrays of objects become Values[], of strings String[], others Object[]. Whole numbers
	 * are Integer, Long or BigInteger; others Double, or BigDecimal when a double would change them.
	 * Bad JSON (trailing text too) or a top-level scalar throws InvalidDatatypeException.
	 */
	public IData decode(InputStream in) throws IOException, InvalidDatatypeException {
		JsonNode node;
		try {
			node = MAPPER.readTree(in);
		} catch (JsonProcessingException e) {
			throw new InvalidDatatypeException(e.getOriginalMessage());
		}
		if (node == null || node.isMissingNode())
			return new Values();
		if (node.isArray()) {
			Values v = new Values();
			v.put(ROOT_ARRAY, toJava(node));
			return v;
		}
		if (!node.isObject())
			throw new InvalidDatatypeException("JSON text must be an object or an array, not " + node.getNodeType());
		return (Values) toJava(node);
	}

	private static Object toJava(JsonNode node) {
		if (node.isObject()) {
			Values v = new Values();
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				v.put(e.getKey(), toJava(e.getValue()));
			}
			return v;
		}
		if (node.isArray()) {
			Object[] items = new Object[node.size()];
			boolean docs = items.length > 0, texts = items.length > 0;
			for (int i = 0; i < items.length; i++) {
				items[i] = toJava(node.get(i));
				docs &= items[i] == null || items[i] instanceof Values;
				texts &= items[i] == null || items[i] instanceof String;
			}
			Object[] typed = docs ? new Values[items.length] : texts ? new String[items.length] : items;
			System.arraycopy(items, 0, typed, 0, items.length);
			return typed;
		}
		if (node.isIntegralNumber())
			return node.numberValue();
		if (node.isNumber()) {
			BigDecimal d = node.decimalValue();
			double x = d.doubleValue();
			return !Double.isInfinite(x) && new BigDecimal(Double.toString(x)).compareTo(d) == 0 ? (Object) x : d;
		}
		if (node.isBoolean())
			return node.booleanValue();
		return node.isNull() ? null : node.asText();
	}

	/**
	 * Writes data as one JSON object, or as a top-level array when its only key is "$rootArray".
	 * byte[] is written as base64, arrays as arrays, numbers and booleans as such, anything else
	 * as its text.
	 */
	public void encode(OutputStream out, IData data) throws IOException {
		Values v = Values.use(data);
		Object root = v.size() == 1 && v.get(ROOT_ARRAY) instanceof Object[] ? v.get(ROOT_ARRAY) : v;
		MAPPER.writeValue(out, toJson(root));
	}

	private static JsonNode toJson(Object o) {
		JsonNodeFactory f = JsonNodeFactory.instance;
		if (o instanceof IData) {
			Values v = Values.use((IData) o);
			ObjectNode n = f.objectNode();
			for (String key : v.getValueKeys())
				n.set(key, toJson(v.get(key)));
			return n;
		}
		if (o instanceof Object[]) {
			ArrayNode n = f.arrayNode();
			for (Object item : (Object[]) o)
				n.add(toJson(item));
			return n;
		}
		if (o == null)
			return f.nullNode();
		if (o instanceof byte[])
			return f.binaryNode((byte[]) o);
		if (o instanceof Boolean)
			return f.booleanNode((Boolean) o);
		if (o instanceof Number && !o.toString().matches(".*[NI].*")) // not NaN or Infinity
			return f.numberNode(new BigDecimal(o.toString()));
		return f.textNode(o.toString());
	}
}

// Stand-in for the server's XML Document: XML text parsed by the JDK's namespace-aware DOM parser; also writes Values as XML text.
package com.wm.lang.xml;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Document {
	private final org.w3c.dom.Document dom;

	/** encoding, baseURI and the flag are not used: the text is already decoded. No DTD is allowed. */
	public Document(String xml, String encoding, String baseURI, boolean flag) throws WMDocumentException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
			dom = b.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new WMDocumentException(e.getMessage());
		}
	}

	public org.w3c.dom.Document getDOM() {
		return dom;
	}

	/**
	 * Writes each entry as an element named by its key: a Values gives an element whose "@x" keys are
	 * attributes (so "@xmlns:p" declares a namespace) and whose other keys are child elements, an
	 * array gives one element per item, byte[] gives base64 text, null gives nothing.
	 */
	public static String toXML(IData data) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writeChildren(sb, Values.use(data));
		return sb.toString();
	}

	private static void writeChildren(StringBuilder sb, Values v) {
		for (String key : v.getValueKeys())
			if (!key.startsWith("@"))
				writeElement(sb, key, v.get(key));
	}

	private static void writeElement(StringBuilder sb, String name, Object value) {
		if (value instanceof Object[]) {
			for (Object item : (Object[]) value)
				writeElement(sb, name, item);
			return;
		}
		if (value == null)
			return;
		sb.append('<').append(name);
		if (value instanceof IData) {
			Values v = Values.use((IData) value);
			for (String key : v.getValueKeys())
				if (key.startsWith("@") && v.get(key) != null)
					sb.append(' ').append(key, 1, key.length()).append("=\"").append(escape(v.get(key))).append('"');
			sb.append('>');
			writeChildren(sb, v);
		} else {
			sb.append('>').append(escape(value));
		}
		sb.append("</").append(name).append('>');
	}

	private static String escape(Object value) {
		String s = value instanceof byte[] ? new String(com.wm.util.Base64.encode((byte[]) value), StandardCharsets.US_ASCII)
				: value.toString();
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

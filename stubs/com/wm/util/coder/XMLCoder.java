// Stand-in for the server's XMLCoder: Values as XML; Codable objects by class, shared ones once with object ids when asked.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The form: a root {@code <record>} holding one element per entry, each with a {@code name}:
 * {@code <string>}, {@code <null/>}, {@code <record>}, {@code <array of="record|string|object">}
 * (items without names), {@code <object class="...">} (a Codable, its fields as entries) and, with
 * object ids on, {@code id} on each object and {@code <ref id="..."/>} for a later occurrence.
 */
public class XMLCoder extends Coder {
	private final boolean useOIDs;

	/** @param useOIDs write an object met twice only once and refer to it by id afterwards */
	public XMLCoder(boolean useOIDs) {
		this.useOIDs = useOIDs;
	}

	@Override
	public Values decode(InputStream in) throws IOException, InvalidDatatypeException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = f.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new InvalidDatatypeException(e.getMessage());
		}
		Object v = read(root, new HashMap<>());
		if (!(v instanceof Values))
			throw new InvalidDatatypeException("the root is <" + root.getTagName() + ">, not <record>");
		return (Values) v;
	}

	private Object read(Element e, Map<String, Object> ids) throws InvalidDatatypeException {
		List<Element> children = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				children.add((Element) n);
		switch (e.getTagName()) {
		case "string":
			return e.getTextContent();
		case "null":
			return null;
		case "ref":
			if (!ids.containsKey(e.getAttribute("id")))
				throw new InvalidDatatypeException("no object with id " + e.getAttribute("id"));
			return ids.get(e.getAttribute("id"));
		case "record":
			Values v = new Values();
			for (Element c : children)
				v.put(c.getAttribute("name"), read(c, ids));
			return v;
		case "array":
			String of = e.getAttribute("of");
			Object[] a = of.equals("record") ? new IData[children.size()]
					: of.equals("string") ? new String[children.size()] : new Object[children.size()];
			for (int i = 0; i < a.length; i++) {
				try {
					a[i] = read(children.get(i), ids);
				} catch (ArrayStoreException x) {
					throw new InvalidDatatypeException("an array of " + of + " holds <" + children.get(i).getTagName() + ">");
				}
			}
			return a;
		case "object":
			Codable o;
			try {
				o = (Codable) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException x) {
				throw new InvalidDatatypeException("cannot rebuild a " + e.getAttribute("class") + ": " + x);
			}
			if (e.hasAttribute("id"))
				ids.put(e.getAttribute("id"), o);
			for (Element c : children)
				o.setValue(c.getAttribute("name"), read(c, ids));
			return o;
		default:
			throw new InvalidDatatypeException("unknown element <" + e.getTagName() + ">");
		}
	}

	@Override
	public void encode(OutputStream out, Values values) throws IOException {
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			d.setXmlStandalone(true);
			write(d, d, null, values, new IdentityHashMap<>());
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(d), new StreamResult(out));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException(e);
		}
	}

	private void write(Document d, Node parent, String name, Object v, Map<Object, Integer> ids) {
		Element e;
		if (v == null) {
			e = d.createElement("null");
		} else if (useOIDs && ids.containsKey(v)) {
			e = d.createElement("ref");
			e.setAttribute("id", ids.get(v).toString());
		} else if (v instanceof Codable) {
			e = d.createElement("object");
			e.setAttribute("class", v.getClass().getName());
			if (useOIDs) {
				ids.put(v, ids.size() + 1);
				e.setAttribute("id", ids.get(v).toString());
			}
			for (String k : ((Codable) v).getValueKeys())
				write(d, e, k, ((Codable) v).getValue(k), ids);
		} else if (v instanceof IData) {
			e = d.createElement("record");
			IDataCursor c = ((IData) v).getCursor();
			for (boolean ok = c.first(); ok; ok = c.next())
				write(d, e, c.getKey(), c.getValue(), ids);
			c.destroy();
		} else if (v instanceof Object[]) {
			Class<?> type = v.getClass().getComponentType();
			e = d.createElement("array");
			e.setAttribute("of", IData.class.isAssignableFrom(type) ? "record" : type == String.class ? "string" : "object");
			for (Object o : (Object[]) v)
				write(d, e, null, o, ids);
		} else {
			e = d.createElement("string");
			e.setTextContent(v.toString());
		}
		if (name != null)
			e.setAttribute("name", name);
		parent.appendChild(e);
	}
}

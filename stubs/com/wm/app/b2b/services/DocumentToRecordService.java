// Stand-in for the server's DocumentToRecordService: binds a parsed XML document to Values.
package com.wm.app.b2b.services;

import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocumentToRecordService {

	/** The options and the flag are not used: the only binding stood in for is the one below. */
	public DocumentToRecordService(Values options, boolean flag) {
	}

	/** Only the XTD binding below is stood in for, so the mode changes nothing. */
	public void setIsXTD(boolean xtd) {
	}

	/**
	 * Gives {rootName: content}. Names are qualified as written ("p:name"), attributes are "@name"
	 * (xmlns declarations left out). An element with only text is its String; otherwise a Values of
	 * attributes and child elements, its own text dropped. Repeated siblings become Values[] when
	 * all are documents, String[] when all are text, else Object[].
	 */
	public Object bind(Object node) throws WMDocumentException, WattReferenceException {
		if (!(node instanceof Document))
			throw new WattReferenceException("not an XML document: " + node);
		Element root = ((Document) node).getDOM().getDocumentElement();
		Values data = new Values();
		data.put(root.getNodeName(), bindElement(root));
		return new CValues(data);
	}

	private static Object bindElement(Element e) {
		Values v = new Values();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = ((Attr) attrs.item(i)).getName();
			if (!name.equals("xmlns") && !name.startsWith("xmlns:"))
				v.put("@" + name, attrs.item(i).getNodeValue());
		}
		Map<String, List<Object>> children = new LinkedHashMap<>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				children.computeIfAbsent(c.getNodeName(), k -> new ArrayList<>()).add(bindElement((Element) c));
		if (v.isEmpty() && children.isEmpty())
			return e.getTextContent();
		children.forEach((name, list) -> v.put(name, list.size() == 1 ? list.get(0) : toArray(list)));
		return v;
	}

	private static Object[] toArray(List<Object> list) {
		if (list.stream().allMatch(o -> o instanceof Values))
			return list.toArray(new Values[0]);
		return list.stream().allMatch(o -> o instanceof String) ? list.toArray(new String[0]) : list.toArray();
	}
}

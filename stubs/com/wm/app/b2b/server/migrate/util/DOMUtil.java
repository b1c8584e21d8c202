// Stand-in for the server's DOMUtil: finding and adding elements in a DOM tree.
package com.wm.app.b2b.server.migrate.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DOMUtil {
	/** The first descendant named tag, or null. */
	public static Element getFirstElementByTagName(Element parent, String tag) {
		return (Element) parent.getElementsByTagName(tag).item(0);
	}

	/** The first descendant named tag whose attribute attr is value, or null. */
	public static Element getFirstElementByTagNameAndAttrValue(Element parent, String tag, String attr, String value) {
		NodeList l = parent.getElementsByTagName(tag);
		for (int i = 0; i < l.getLength(); i++)
			if (value.equals(((Element) l.item(i)).getAttribute(attr)))
				return (Element) l.item(i);
		return null;
	}

	/** Appends a new element with the attribute pairs and text (none when empty) and returns it. */
	public static Element appendNewChild(Element parent, String tag, String[][] attrs, String text) {
		Element e = parent.getOwnerDocument().createElement(tag);
		for (String[] a : attrs)
			e.setAttribute(a[0], a[1]);
		if (text != null && !text.isEmpty())
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}
}

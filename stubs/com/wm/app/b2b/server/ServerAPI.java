// Stand-in for the server's ServerAPI: the content handler for a request's media type.
package com.wm.app.b2b.server;

public class ServerAPI {
	/**
	 * JSON for application/json and any +json type, XML for application/xml, text/xml and any +xml
	 * type; null or any other type gives the raw handler. Parameters and case are ignored. Never null.
	 */
	public static ContentHandler getContentHandler(String contentType) {
		String t = String.valueOf(mediaType(contentType));
		if (t.equals("application/json") || t.endsWith("+json"))
			return ContentHandler.JSON;
		if (t.equals("application/xml") || t.equals("text/xml") || t.endsWith("+xml"))
			return ContentHandler.XML;
		return ContentHandler.RAW;
	}

	/** The bare media type of a Content-Type or Accept item (no parameters, lower case), or null if there is none. */
	public static String mediaType(String value) {
		String t = value == null ? "" : value.split(";", 2)[0].trim().toLowerCase();
		return t.isEmpty() ? null : t;
	}
}

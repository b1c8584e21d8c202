// Stand-in for the server's ProtocolState: one HTTP request as the listener received it, and the response to write for it.
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.Values;

public class ProtocolState {
	private final String method, reqUrl, query, contentType;
	private final Values headers;
	private final byte[] body;
	private final int localPort;
	private int responseCode = 200;
	private String responseMessage = "OK";
	private final Values responseFields = new Values();
	private byte[] responseBody;
	private String responseContentType;

	/** No request: a GET on the server's own port (setting watt.server.port, default 5555). */
	public ProtocolState() {
		this("GET", "", null, null, null, Config.getIntProperty(5555, "watt.server.port"));
	}

	/**
	 * @param method  the request method, any case
	 * @param rawPath the request path, still percent-encoded, with or without its leading '/'
	 * @param query   the raw query (text after '?'), or null
	 * @param headers request header name (as sent) to value
	 * @param body    the request body, or null
	 */
	public ProtocolState(String method, String rawPath, String query, Values headers, byte[] body, int localPort) {
		this.method = method.toUpperCase();
		this.reqUrl = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
		this.query = query;
		this.headers = headers == null ? new Values() : headers;
		this.body = body == null ? new byte[0] : body;
		this.localPort = localPort;
		this.contentType = ServerAPI.mediaType(getRequestFieldValue("Content-Type"));
	}

	public String getRequestTypeAsString() {
		return method;
	}

	/** The path without its leading '/' and without the query, still percent-encoded. */
	public String getReqUrl() {
		return reqUrl;
	}

	public String getHttpRequestUrlQuery() {
		return query;
	}

	public Values getRequestHeaderAsValues() {
		return headers;
	}

	/** The request header of that name in any case, or null. */
	public String getRequestFieldValue(String name) {
		for (String key : headers.getValueKeys())
			if (key.equalsIgnoreCase(name))
				return headers.getString(key);
		return null;
	}

	/** The bare media type of the request body (no parameters, lower case), or null. */
	public String getContentType() {
		return contentType;
	}

	public byte[] getRequestBody() {
		return body;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setResponse(int code, String message) {
		responseCode = code;
		responseMessage = message;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseFieldValue(String name, String value) {
		responseFields.put(name, value);
	}

	/** The response header fields set so far, name to String value. */
	public Values getResponseFields() {
		return responseFields;
	}

	/** Sets the body to write and its Content-Type; a null body means none. */
	public void setResponseBody(byte[] body, String contentType) {
		responseBody = body;
		responseContentType = contentType;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	public String getResponseContentType() {
		return responseContentType;
	}
}

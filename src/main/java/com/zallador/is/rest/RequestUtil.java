/*
 * Static helpers that split a server request URL of the form directive/radName/path and read a
 * request's Accept and content types. getDirective and isRestRequest classify the first segment.
 * getRADName and isOpenAPIRequest use the second segment to find a namespace node.
 * getRequestPathFromUrl returns whatever follows those two segments.
 */
package com.zallador.is.rest;

import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

public class RequestUtil {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private RequestUtil() {
	}

	/**
	 * Drops one leading slash, splits on slashes and returns the second segment, e.g.
	 * "/restv2/myRad/items" gives "myRad"; returns null when there are fewer than two segments.
	 */
	public static String getRADName(String reqUrl) {
		String radName = null;
		String[] params;
		if (reqUrl.startsWith("/"))
			reqUrl = reqUrl.substring(1);

		params = reqUrl.split("/");

		if (params != null && params.length >= 2)
			radName = params[1];

		return radName;
	}
	
    /**
     * Skips the first two segments and keeps the rest with its leading slash:
     * "/restv2/myRad/items/5" gives "/items/5", "restv2/myRad" gives "/", and "restv2" gives "".
     */
    public static String getRequestPathFromUrl(String requestUrl) {

        if (requestUrl.startsWith("/"))
            requestUrl = requestUrl.substring(1);

        if (requestUrl == null || requestUrl.indexOf('/') == -1)
            return "";
        
        if (requestUrl.indexOf('/') > -1)
            requestUrl = requestUrl.substring(requestUrl.indexOf('/') + 1);
        
        if (requestUrl.indexOf('/') > -1)
            requestUrl = requestUrl.substring(requestUrl.indexOf('/'));
        else
            requestUrl = "/";

        return requestUrl;
    }

	public static String getAcceptType(ProtocolState state) {
		String accept = null;
		// First check the requested accept type: the first one listed, without its parameters
		accept = state.getRequestFieldValue("Accept");
		// For "text/html;q=0.9, application/xml" this keeps "text/html".
		if (accept != null)
			accept = accept.split(",")[0].split(";")[0].trim();

		// If request type is not specified or is a wildcard, use the body type, else JSON
		if (accept == null || accept.isEmpty() || accept.endsWith("*"))
			accept = state.getContentType();
		return accept == null ? "application/json" : accept;
	}

	/**
	 * Returns the text before the first slash, e.g. "restv2/myRad" gives "restv2"; the whole URL
	 * when it has no slash.
	 */
	public static String getDirective(ProtocolState state) {
		String reqUrl = state.getReqUrl();
		String directive;
		int firstSlash = reqUrl.indexOf("/");

		if (firstSlash > -1)
			directive = reqUrl.substring(0, firstSlash);
		else
			directive = reqUrl;
		return directive;
	}

	public static boolean isRestRequest(ProtocolState state) {
		String directive = getDirective(state);

		if ("rad".equals(directive) || "restv2".equals(directive)
				|| "rest".equals(directive)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only when a namespace node named by the RAD name exists and its subtype is
	 * "openAPIProvider".
	 */
	public static boolean isOpenAPIRequest(ProtocolState state) {
		String radName = RequestUtil.getRADName(state.getReqUrl());
		NSNode node = Namespace.current().getNode(radName);
		if (node != null && node.getNodeTypeObj().getSubType().equals("openAPIProvider")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes one trailing slash only, so "a//" becomes "a/".
	 */
	public static String removeTrailingSlashFromUrl(String radUrl) {
		if (radUrl != null && radUrl.endsWith("/")) {
			return radUrl.substring(0, radUrl.length() - 1);
		} 
        
        return radUrl;
    }
}

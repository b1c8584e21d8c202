// Stand-in for the server's HTTPMessages: the reason text the server sends with an HTTP status, by message id.
package com.wm.app.b2b.server;

public class HTTPMessages {
	public static String getClientMessage(String id) {
		switch (id) {
		case "1":
			return "Internal Server Error";
		case "30":
			return "Bad Request";
		case "36":
			return "Unsupported Media Type";
		default:
			return "Error " + id;
		}
	}
}

// Stand-in for the server's HTTPMethod: the HTTP request methods.
package com.wm.net;

public enum HTTPMethod {
	GET, PUT, POST, DELETE, PATCH, HEAD, OPTIONS, TRACE
}

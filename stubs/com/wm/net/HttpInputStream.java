// Stand-in for the server's HttpInputStream: the body stream of an HTTP request.
package com.wm.net;

import java.io.FilterInputStream;
import java.io.InputStream;

public class HttpInputStream extends FilterInputStream {
	public HttpInputStream(InputStream in) {
		super(in);
	}
}

// Stand-in for the server's WMDocumentException: XML text that cannot be parsed.
package com.wm.lang.xml;

import com.wm.lang.widl.WattException;

public class WMDocumentException extends WattException {
	private static final long serialVersionUID = 1L;

	public WMDocumentException(String msg) {
		super(msg);
	}
}

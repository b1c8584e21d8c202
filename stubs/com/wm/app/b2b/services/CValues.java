// Stand-in for the server's CValues: the result of binding an XML document.
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.util.Values;

public class CValues {
	private final Values data;

	public CValues(Values data) {
		this.data = data;
	}

	public IData getData() {
		return data;
	}
}

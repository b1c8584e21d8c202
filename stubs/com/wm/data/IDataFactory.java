// Stand-in for the server's IDataFactory: new documents are Values.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
	public static IData create() {
		return new Values();
	}
}

// Stand-in for the server's IDataCursor: a position in an IData.
package com.wm.data;

public interface IDataCursor {
	boolean first();
	boolean first(String key);
	boolean next();
	String getKey();
	Object getValue();
	void setValue(Object value);
	void insertAfter(String key, Object value);
	void destroy();
}

// Stand-in for the server's Codable: an object a coder writes as its named fields and rebuilds through a no-arg constructor.
package com.wm.util.coder;

public interface Codable {
	String[] getValueKeys();

	Object getValue(String key);

	void setValue(String key, Object value);
}

// Stand-in for the server's User: a server user whose fields (name, passHash, ...) are kept in a Values.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.Codable;

public class User implements Codable {
	private final Values fields = new Values();

	/** Takes every field of data. */
	public void setFromData(IData data) {
		fields.copyFrom(Values.use(data));
	}

	public String[] getValueKeys() {
		return fields.getValueKeys();
	}

	public Object getValue(String key) {
		return fields.get(key);
	}

	public void setValue(String key, Object value) {
		fields.put(key, value);
	}
}

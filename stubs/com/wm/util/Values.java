// Stand-in for the server's Values: an insertion-ordered IData; nested documents are Values.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Values implements IData {
	private final List<String> keys = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	public Values() {
	}

	public Values(Object[][] entries) {
		for (Object[] e : entries)
			put((String) e[0], e[1]);
	}

	/** The same object when it is already a Values, else a copy of its entries; null stays null. */
	public static Values use(IData data) {
		if (data == null || data instanceof Values)
			return (Values) data;
		Values v = new Values();
		IDataCursor c = data.getCursor();
		for (boolean ok = c.first(); ok; ok = c.next())
			v.keys.add(c.getKey());
		for (boolean ok = c.first(); ok; ok = c.next())
			v.values.add(c.getValue());
		c.destroy();
		return v;
	}

	public IData getIData() {
		return this;
	}

	public Object get(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	/** Replaces the value at its position, or appends it; null values are kept. */
	public Object put(String key, Object value) {
		int i = keys.indexOf(key);
		if (i < 0) {
			keys.add(key);
			values.add(value);
			return null;
		}
		return values.set(i, value);
	}

	public Object remove(String key) {
		int i = keys.indexOf(key);
		if (i < 0)
			return null;
		keys.remove(i);
		return values.remove(i);
	}

	public boolean contains(String key) {
		return keys.contains(key);
	}

	public boolean containsKey(String key) {
		return keys.contains(key);
	}

	public int size() {
		return keys.size();
	}

	public boolean isEmpty() {
		return keys.isEmpty();
	}

	/** A snapshot of the keys in insertion order. */
	public Enumeration<String> keys() {
		return Collections.enumeration(new ArrayList<>(keys));
	}

	public String[] getValueKeys() {
		return keys.toArray(new String[0]);
	}

	public String getString(String key) {
		Object o = get(key);
		return o instanceof String ? (String) o : null;
	}

	public String[] getStringArray(String key) {
		Object o = get(key);
		if (o instanceof String[])
			return (String[]) o;
		return o instanceof String ? new String[] { (String) o } : null;
	}

	public Values getValues(String key) {
		Object o = get(key);
		return o instanceof IData ? use((IData) o) : null;
	}

	public Values[] getValuesArray(String key) {
		Object o = get(key);
		if (o instanceof Values[])
			return (Values[]) o;
		if (!(o instanceof IData[]))
			return null;
		IData[] in = (IData[]) o;
		Values[] out = new Values[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = use(in[i]);
		return out;
	}

	/** Puts every entry of v; a null v is a no-op. */
	public void copyFrom(Values v) {
		if (v == null)
			return;
		for (int i = 0; i < v.keys.size(); i++)
			put(v.keys.get(i), v.values.get(i));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			Object o = values.get(i);
			sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=')
					.append(o instanceof Object[] ? java.util.Arrays.deepToString((Object[]) o) : String.valueOf(o));
		}
		return sb.append('}').toString();
	}

	public IDataCursor getCursor() {
		return new IDataCursor() {
			private int pos = -1;

			public boolean first() {
				pos = keys.isEmpty() ? -1 : 0;
				return pos == 0;
			}

			public boolean first(String key) {
				int i = keys.indexOf(key);
				if (i >= 0)
					pos = i;
				return i >= 0;
			}

			public boolean next() {
				if (pos + 1 >= keys.size())
					return false;
				pos++;
				return true;
			}

			public String getKey() {
				return pos >= 0 && pos < keys.size() ? keys.get(pos) : null;
			}

			public Object getValue() {
				return pos >= 0 && pos < keys.size() ? values.get(pos) : null;
			}

			public void setValue(Object value) {
				if (pos >= 0 && pos < keys.size())
					values.set(pos, value);
			}

			/** Inserts after the current position, or at the end when the cursor is not positioned. */
			public void insertAfter(String key, Object value) {
				int at = pos >= 0 && pos < keys.size() ? pos + 1 : keys.size();
				keys.add(at, key);
				values.add(at, value);
				pos = at;
			}

			public void destroy() {
				pos = -1;
			}
		};
	}
}

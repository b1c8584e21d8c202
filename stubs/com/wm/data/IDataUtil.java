// Stand-in for the server's IDataUtil: helpers over a cursor.
package com.wm.data;

import com.wm.util.Values;

public class IDataUtil {
	/** Replaces the first value under key, or appends it. */
	public static void put(IDataCursor cursor, String key, Object value) {
		if (cursor.first(key))
			cursor.setValue(value);
		else
			cursor.insertAfter(key, value);
	}

	/** Copies every entry of from into to (replacing same keys); a null source copies nothing. */
	public static void copy(IData from, IData to) {
		if (from == null || to == null)
			return;
		Values.use(to).copyFrom(Values.use(from));
	}

	public static int size(IDataCursor cursor) {
		int n = 0;
		for (boolean ok = cursor.first(); ok; ok = cursor.next())
			n++;
		return n;
	}
}

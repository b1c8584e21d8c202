// Stand-in for the server's Datatype: a simple datatype, made by its name.
package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.ContentType;

public abstract class Datatype implements ContentType {
	/** A new datatype of that name; only "string" is known here. */
	public static Datatype create(String name) throws NSException {
		if ("string".equals(name))
			return new WmString();
		throw new NSException("Unknown datatype " + name);
	}
}

// Stand-in for the server's Constraint: a facet of a datatype (1 min length, 2 max length, 3 pattern).
package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSException;

public class Constraint {
	private final int id;
	private final String[] values;
	private final boolean fixed;

	private Constraint(int id, String[] values, boolean fixed) {
		this.id = id;
		this.values = values;
		this.fixed = fixed;
	}

	/** Fails for an unknown id, no value, or a length that is not a non-negative number. */
	public static Constraint create(int id, String[] values, boolean fixed) throws NSException {
		if (id < 1 || id > 3 || values == null || values.length == 0)
			throw new NSException("Bad constraint " + id);
		if (id < 3 && !values[0].matches("\\d+"))
			throw new NSException("Bad length " + values[0]);
		return new Constraint(id, values, fixed);
	}
}

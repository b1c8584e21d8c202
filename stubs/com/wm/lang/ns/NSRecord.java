// Stand-in for the server's NSRecord: a record field (type 2) with ordered subfields; as a node, a document type.
package com.wm.lang.ns;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField {
	private final List<NSField> fields = new ArrayList<>();

	public NSRecord(Namespace ns, String name, int dims) {
		super(ns, name, 2, dims);
	}

	/** Appends the field; a null field is ignored. */
	public void addField(NSField field) {
		if (field != null)
			fields.add(field);
	}

	/** The first subfield of that name, or null. */
	public NSField getFieldByName(String name) {
		for (NSField f : getFields())
			if (f.getName().equals(name))
				return f;
		return null;
	}

	public NSField[] getFields() {
		return fields.toArray(new NSField[0]);
	}

	public NSField getField(int i) {
		return getFields()[i];
	}

	@Override
	public String getNodeType() {
		return "record";
	}

	@Override
	public Values getAsData() {
		Values v = super.getAsData();
		Values[] defs = new Values[fields.size()];
		for (int i = 0; i < defs.length; i++)
			defs[i] = fields.get(i).getAsData();
		v.put("rec_fields", defs);
		return v;
	}
}

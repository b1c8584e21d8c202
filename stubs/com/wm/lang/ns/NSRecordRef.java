// Stand-in for the server's NSRecordRef: a field (type 4) typed by a document type.
package com.wm.lang.ns;

import com.wm.util.Values;

public class NSRecordRef extends NSRecord {
	private final NSName target;

	public NSRecordRef(Namespace ns, String name, NSName target, int dims) {
		super(ns, name, dims);
		setType(4);
		this.target = target;
	}

	/** The document type's name; may be null. */
	public NSName getTargetName() {
		return target;
	}

	/** Its own subfields, or, when it has none (as references are made), those of the document type; getFieldByName reads these. */
	@Override
	public NSField[] getFields() {
		NSField[] own = super.getFields();
		NSNode doc = own.length > 0 || target == null || ns == null ? null : ns.getNode(target);
		return doc instanceof NSRecord ? ((NSRecord) doc).getFields() : own;
	}

	@Override
	public String getNodeType() {
		return "recordReference";
	}

	@Override
	public Values getAsData() {
		Values v = super.getAsData();
		v.put("rec_ref", target);
		return v;
	}
}

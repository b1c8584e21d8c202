// Stand-in for the server's NSSignature: a service's input and output records.
package com.wm.lang.ns;

import com.wm.util.Values;

public class NSSignature {
	private final NSRecord input;
	private final NSRecord output;

	public NSSignature(NSRecord input, NSRecord output) {
		this.input = input;
		this.output = output;
	}

	public NSRecord getInput() {
		return input;
	}

	public NSRecord getOutput() {
		return output;
	}

	public Values getAsData() {
		Values v = new Values();
		v.put("sig_in", input.getAsData());
		v.put("sig_out", output.getAsData());
		return v;
	}

	public static NSSignature create(Namespace ns, Values def) {
		return new NSSignature((NSRecord) NSField.create(ns, def.getValues("sig_in")),
				(NSRecord) NSField.create(ns, def.getValues("sig_out")));
	}
}

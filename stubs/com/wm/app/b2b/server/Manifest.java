// Stand-in for the server's Manifest: a package's manifest.v3 values, with the flag "enabled" ("true" or "false").
package com.wm.app.b2b.server;

import com.wm.util.Values;

public class Manifest {
	private final Values values;

	public Manifest(Values values) {
		this.values = values;
	}

	public void setEnabled(boolean enabled) {
		values.put("enabled", Boolean.toString(enabled));
	}

	public Values getValues() {
		return values;
	}
}

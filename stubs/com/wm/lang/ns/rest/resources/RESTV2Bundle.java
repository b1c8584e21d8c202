// Stand-in for the server's RESTV2Bundle: message texts of the REST descriptors.
package com.wm.lang.ns.rest.resources;

import java.util.ListResourceBundle;

public class RESTV2Bundle extends ListResourceBundle {
	@Override
	protected Object[][] getContents() {
		return new Object[][] { { "105", "Unsupported HTTP authentication scheme in a security scheme" } };
	}
}

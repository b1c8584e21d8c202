// Stand-in for the server's SecurityUtil: the FIPS provider named by setting watt.security.fips.provider, or null.
package com.wm.util;

import java.security.Provider;
import java.security.Security;

public class SecurityUtil {
	public static Provider getFipsProvider() {
		String name = Config.getProperty(null, "watt.security.fips.provider");
		return name == null ? null : Security.getProvider(name);
	}
}

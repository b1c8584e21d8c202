// Stand-in for the server's com.wm.util.Strings: string helpers.
package com.wm.util;

public class Strings {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}

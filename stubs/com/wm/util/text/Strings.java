// Stand-in for the server's com.wm.util.text.Strings: string helpers.
package com.wm.util.text;

public class Strings {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}

// Stand-in for the server's TemplateTree: URL path templates.
package com.wm.lang.ns.openapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateTree {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^}]*\\}");

	/**
	 * The template as a regular expression: each placeholder becomes one group matching one path
	 * segment (or the placeholder itself), the literal parts are quoted. So "/a/{x}" and "/a/{y}"
	 * give the same "\Q/a/\E([^/]+)".
	 */
	public static String getRegularizedTemplate(String template) {
		StringBuilder sb = new StringBuilder();
		Matcher m = PLACEHOLDER.matcher(template);
		int at = 0;
		while (m.find()) {
			sb.append(quote(template.substring(at, m.start()))).append("([^/]+)");
			at = m.end();
		}
		return sb.append(quote(template.substring(at))).toString();
	}

	private static String quote(String literal) {
		return literal.isEmpty() ? "" : Pattern.quote(literal);
	}
}

// Stand-in for the server's TemplateTree: URL path templates.
package com.wm.lang.ns.openapi;

public class TemplateTree {
	/** The template with each placeholder emptied, so "/a/{x}" and "/a/{y}" give the same "/a/{}". */
	public static String getRegularizedTemplate(String template) {
		return template.replaceAll("\\{[^}]*\\}", "{}");
	}
}

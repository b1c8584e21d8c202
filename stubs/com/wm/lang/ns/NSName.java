// Stand-in for the server's NSName: a namespace name "folder.sub:node" (a folder has no ':').
package com.wm.lang.ns;

public class NSName {
	private final String fullName;

	private NSName(String fullName) {
		this.fullName = fullName;
	}

	public static NSName create(String fullName) {
		return fullName == null ? null : new NSName(fullName);
	}

	public static NSName create(String folder, String node) {
		return new NSName(folder == null || folder.isEmpty() ? node : folder + ":" + node);
	}

	public String getFullName() {
		return fullName;
	}

	@Override
	public String toString() {
		return fullName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NSName && ((NSName) o).fullName.equals(fullName);
	}

	@Override
	public int hashCode() {
		return fullName.hashCode();
	}

	/** The node's own name: after the ':' (for a folder, its last segment). */
	public String getNodeName() {
		int colon = fullName.indexOf(':');
		return colon >= 0 ? fullName.substring(colon + 1) : fullName.substring(fullName.lastIndexOf('.') + 1);
	}

	/** Null for a legal node name (a letter, '_' or '$', then also digits), else why it is not. */
	public static String validateName(String name) {
		if (name == null || name.isEmpty())
			return "A node name must not be empty";
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetter(c) || c == '_' || c == '$' || i > 0 && Character.isDigit(c)))
				return "Illegal character '" + c + "' at " + i + " in node name " + name;
		}
		return null;
	}
}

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
}

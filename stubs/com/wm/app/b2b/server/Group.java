// Stand-in for the server's Group: a named group of users; members are matched by user name.
package com.wm.app.b2b.server;

import com.wm.util.coder.Codable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Group implements Codable {
	private String name;
	private final List<User> members = new ArrayList<>();

	public Group() {
	}

	public Group(String name) {
		this.name = name;
	}

	public void add(User user) {
		if (indexOf(user) < 0)
			members.add(user);
	}

	public void remove(User user) {
		int i = indexOf(user);
		if (i >= 0)
			members.remove(i);
	}

	private int indexOf(User user) {
		for (int i = 0; i < members.size(); i++)
			if (Objects.equals(members.get(i).getValue("name"), user.getValue("name")))
				return i;
		return -1;
	}

	public String[] getValueKeys() {
		return new String[] { "name", "members" };
	}

	public Object getValue(String key) {
		return key.equals("name") ? name : key.equals("members") ? members.toArray(new User[0]) : null;
	}

	public void setValue(String key, Object value) {
		if (key.equals("name")) {
			name = (String) value;
		} else if (key.equals("members")) {
			members.clear();
			for (Object o : (Object[]) value)
				members.add((User) o);
		}
	}
}

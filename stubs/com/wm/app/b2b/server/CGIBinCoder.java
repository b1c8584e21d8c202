// Stand-in for the server's CGIBinCoder: decodes a URL query (a=1&b=2&b=3) into Values.
package com.wm.app.b2b.server;

import com.wm.net.EncodeURL;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CGIBinCoder {
	/**
	 * Names and values are URL-decoded, "+" being a space. A repeated name keeps its first value
	 * under the name and all its values, as String[], under name + "List"; a name given once gets
	 * no list.
	 */
	public Values decode(InputStream in) throws IOException, InvalidDatatypeException {
		Map<String, List<String>> all = new LinkedHashMap<>();
		for (String pair : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = unescape(eq < 0 ? pair : pair.substring(0, eq));
			all.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : unescape(pair.substring(eq + 1)));
		}
		Values out = new Values();
		all.forEach((name, list) -> out.put(name, list.get(0)));
		all.forEach((name, list) -> {
			if (list.size() > 1)
				out.put(name + "List", list.toArray(new String[0]));
		});
		return out;
	}

	private static String unescape(String s) throws IOException {
		return EncodeURL.unescape(s.replace('+', ' ').getBytes(StandardCharsets.ISO_8859_1));
	}
}

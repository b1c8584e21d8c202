// Stand-in for the server's ContentHandler: turns a request body into Values and response Values into a body, one handler per media family.
package com.wm.app.b2b.server;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.net.HttpInputStream;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public interface ContentHandler {
	ContentHandler JSON = new JSON(), XML = new XML(), RAW = new Raw();

	/** The body as Values; an empty or null body gives an empty Values. Malformed data: InvalidDatatypeException. */
	Values decode(byte[] body) throws IOException, InvalidDatatypeException;

	byte[] encode(Values data) throws IOException;

	/** The properties at the top level; a top-level array under "$rootArray". */
	class JSON implements ContentHandler {
		public Values decode(byte[] body) throws IOException, InvalidDatatypeException {
			return body == null || body.length == 0 ? new Values()
					: Values.use(new IDataJSONCoder().decode(new ByteArrayInputStream(body)));
		}

		public byte[] encode(Values data) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new IDataJSONCoder().encode(out, data);
			return out.toByteArray();
		}
	}

	/** The parsed document under "node" (UTF-8 text); written by Document.toXML. */
	class XML implements ContentHandler {
		public Values decode(byte[] body) throws InvalidDatatypeException {
			Values v = new Values();
			if (body == null || body.length == 0)
				return v;
			try {
				v.put("node", new Document(new String(body, StandardCharsets.UTF_8), null, null, false));
			} catch (WMDocumentException e) {
				throw new InvalidDatatypeException(e.getMsgOnly());
			}
			return v;
		}

		public byte[] encode(Values data) {
			return Document.toXML(data).getBytes(StandardCharsets.UTF_8);
		}
	}

	/** Any other type: the body as a stream under "contentStream", written back from that key. */
	class Raw implements ContentHandler {
		public Values decode(byte[] body) {
			Values v = new Values();
			if (body != null && body.length > 0)
				v.put("contentStream", new HttpInputStream(new ByteArrayInputStream(body)));
			return v;
		}

		public byte[] encode(Values data) throws IOException {
			Object o = data.get("contentStream");
			if (o instanceof InputStream)
				return ((InputStream) o).readAllBytes();
			if (o instanceof byte[])
				return (byte[]) o;
			if (o instanceof String)
				return ((String) o).getBytes(StandardCharsets.UTF_8);
			throw new IOException("no raw content to write");
		}
	}
}

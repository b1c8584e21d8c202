// Stand-in for the server's IDataXMLCoder: documents in the same XML form as XMLCoder, without object ids.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IDataXMLCoder {
	private final XMLCoder coder = new XMLCoder(false);

	public IData decode(InputStream in) throws IOException {
		try {
			return coder.decode(in);
		} catch (InvalidDatatypeException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public IData readFromFile(File file) throws IOException {
		try {
			return coder.readFromFile(file);
		} catch (InvalidDatatypeException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	public void writeToFile(File file, IData data) throws IOException {
		coder.writeToFile(file, Values.use(data));
	}
}

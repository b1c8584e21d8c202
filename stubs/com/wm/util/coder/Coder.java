// Stand-in for the server's Coder: reads and writes Values to files.
package com.wm.util.coder;

import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Coder {
	public abstract Values decode(InputStream in) throws IOException, InvalidDatatypeException;

	public abstract void encode(OutputStream out, Values values) throws IOException;

	public Values readFromFile(File file) throws IOException, InvalidDatatypeException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return decode(in);
		}
	}

	public void writeToFile(File file, Values values) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			encode(out, values);
		}
	}
}

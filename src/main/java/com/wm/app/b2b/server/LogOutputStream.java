package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A raw log stream: an OutputStream on a log file under the server log directory,
 * rotated and unregistered the way LogWriter is.
 */
public class LogOutputStream extends OutputStream
{
	/**
	 * canonical path of the output file
	 */
	String path;

	/**
	 * underlying stream
	 */
	OutputStream out;

	LogOutputStream(String path) throws IOException
	{
		this.path = path;
		setup();
	}

	private void setup() throws IOException
	{
		out = new FileOutputStream(path, true);
	}

	/**
	 * Writes one line: the date stamp of setting watt.server.dateStampFmt, a space, msg and the line separator, then flushes.
	 * Errors are logged, never thrown.
	 */
	public synchronized void write(String msg)
	{
		try {
			out.write((DateTimeDT.currentDate(Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt"), null)
					+ " " + msg + LogWriter.nl)
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch(IOException e) {
			Server.logError(e);
		}
	}

	public synchronized void write(int b) throws IOException
	{
		out.write(b);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	/**
	 * Moves the file into dest under the same name and opens a fresh file at path.
	 */
	synchronized void rotate(File dest) throws IOException
	{
		out.close();
		File current = new File(path);
		boolean moved = current.renameTo(new File(dest, current.getName()));
		setup();
		if (!moved)
			throw new IOException("Could not move " + path + " to " + dest);
	}

	/**
	 * Renames the file in place with id before the extension and opens a fresh file at path.
	 */
	synchronized void rotate(String id) throws IOException
	{
		out.close();
		File current = new File(path);
		String fname = current.getName();
		int inx = fname.lastIndexOf(".");
		String rotated = inx > 0 ? fname.substring(0, inx) + id + fname.substring(inx) : fname + id;
		boolean moved = current.renameTo(new File(current.getParentFile(), rotated));
		setup();
		if (!moved)
			throw new IOException("Could not rename " + path);
	}

	/**
	 * Flushes, unregisters the stream and closes the file.
	 */
	public void close() throws IOException
	{
		LogManager.removeLogFile(this);
		out.close();
	}
}

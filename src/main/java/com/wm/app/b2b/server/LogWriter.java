package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Implements a simple Writer that automatically outputs the datestamp and ends the line.
 * Also has a more efficient log rotation.
 */
public class LogWriter extends Writer
{
	/**
	 * new line
	 */
	static String nl;

	static {
		// Every line ends with the platform line separator.
		nl = System.getProperty("line.separator");
	}

	/**
	 * path of output file
	 */
	String path;

	/**
	 * output encoding
	 */
	String encoding;

	/**
	 * underlying writer
	 */
	Writer writer;

	/**
	 * date format
	 */
	String gDateFormat;

	/**
	 * header
	 */
	String header;

	/**
	 * adds start/end delimiters
	 */
	boolean addStartEnd = true;

	/**
	 * create LogWriter
	 *
	 * @exception IOException if couldn't create file.
	 */
	LogWriter(String path) throws IOException
	{
		// "UTF8" is the Java name of the UTF-8 charset.
		this(path, "UTF8");
	}

	/**
	 * create LogWriter
	 * 
	 * @param path
	 *            the file name
	 * @param addStartEnd
	 *            whether to add start/end delimiters or not
	 * @throws IOException
	 *             if couldn't create file.
	 */
	LogWriter(String path, boolean addStartEnd) throws IOException {
		this(path, "UTF8", addStartEnd);
	}

	/**
	 * create LogWriter
	 * 
	 * @param path
	 *            the file name
	 * @param encoding
	 *            character encoding
	 * @throws IOException
	 *             if couldn't create file.
	 */
	LogWriter(String path, String encoding) throws IOException {
		this(path, encoding, true);
	}

	/**
	 * create LogWriter
	 * 
	 * @param path
	 *            the file name
	 * @param encoding
	 *            character encoding
	 * @param addStartEnd
	 *            whether to add start/end delimiters or not
	 * @throws IOException
	 *             if couldn't create file.
	 */
	LogWriter(String path, String encoding, boolean addStartEnd) throws IOException {
		this.path = path;
		this.encoding = encoding;
		gDateFormat = Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt");
		this.addStartEnd = addStartEnd;
		setup();
	}

	/**
	 * setup
	 */
	private void setup() throws IOException {
		// The file is opened for append, so reopening an existing log keeps its contents.
		FileOutputStream fos = new FileOutputStream(path, true);
		if (encoding == null) {
			writer = new OutputStreamWriter(fos);
		} else {
			writer = new OutputStreamWriter(fos, encoding);
		}
		// The marker goes through the overridable write(String), so a subclass's write runs during
		// construction.
		if(addStartEnd)
			write("---( Start )---");

		// header is null on the first setup. After writeHeader has run, every setup on rotation
		// writes the header again at the top of the new file.
		if(header != null)
			writeHeader(header);
	}

	/**
	 * rotate
	 *
	 * @param dest - destination directory
	 */
	synchronized void rotate(File dest) throws IOException
	{ 
		if(path != null) {
			// The writer is closed before the rename. setup then creates a fresh file at the same
			// path; a failed rename is reported after it, so logging goes on.
			writer.close();
			File current = new File(path);
			boolean moved = current.renameTo(new File(dest, current.getName()));
			setup();
			if (!moved)
				throw new IOException("Could not move " + path + " to " + dest);
		}
	}

	/**
	 * rotate
	 *
	 * @param id - log ID to insert into file name
	 */
	synchronized void rotate(String id) throws IOException
	{
		if(path != null) {
			writer.close();
			File current = new File(path);
			String fname = current.getName();
			int inx = fname.lastIndexOf(".");
			// inx > 0 keeps names that start with a dot from being split. The ID goes before the
			// extension: "server.log" becomes "server" + id + ".log".
			boolean moved;
			if (inx > 0){
				String name = fname.substring(0, inx);
				String ext = fname.substring(inx+1);
				moved = current.renameTo(new File(new File(current.getParent()), name + id + "." + ext));
			}
			else{
				moved = current.renameTo(new File(new File(current.getParent()), fname + id));
			}
			setup();
			if (!moved)
				throw new IOException("Could not rename " + path);
		}
	}

	/**
	 * write with separator
	 *
	 * @param msg - msg
	 * @param separator - separator
	 */
	public synchronized void write(String msg, char separator)
	{
		write(msg.toCharArray(), separator, 0, msg.length());
	}

	/**
	 * write - adds datestamp
	 *
	 * @param msg - msg
	 */
	public synchronized void write(String msg)
	{
		write(msg.toCharArray(), 0, msg.length());
	}

	/**
	 * write header - this is put at the top of every logfile,
	 * and will be re-written when a log rotation occurs
	 *
	 * @param msg - msg
	 */
	public synchronized void writeHeader(String msg)
	{
		header = msg;
		try {
			writer.write(msg);
			writer.write(nl);
			writer.flush();					
		} catch (IOException e) {
			Server.logError(e);
		}
		
	}

	/**
	 * write
	 *
	 * @param msg - msg
	 * @param separator - separator
	 */
	public synchronized void write(char[] msg, char separator)
	{
		write(msg, separator, 0, msg.length);
	}

	/**
	 * write - adds datestamp
	 *
	 * @param msg - msg
	 */
	public synchronized void write(char[] msg)
	{
		write(msg, 0, msg.length);
	}

	/**
	 * write
	 *
	 * @param msg - msg
	 * @param off - offset
	 * @param len - length
	 */
	public synchronized void write(char[] msg, int off, int len)
	{
		write(msg, ' ', off, len);
	}

	/**
	 * write
	 *
	 * @param msg - msg
	 * @param separator - separator
	 * @param off - offset
	 * @param len - length
	 */
	public synchronized void write(char[] msg, char separator, int off, int len)
	{
		// Each line is stamp, separator, message, line separator, and it is flushed at once.
		// Errors are logged, never thrown.
		try {
			writer.write(dateStamp());
			writer.write(separator);
			writer.write(msg, off, len);
			writer.write(nl);
			writer.flush();
		} catch(Exception e) {
			Server.logError(e);
		}
	}

	/**
	 * close
	 */
	public void close()
	{
		// The end marker is written before the writer is unregistered and closed.
		if(addStartEnd)
			write("---( End )---");
			
		LogManager.removeLogFile(this);
		try {
			writer.close();
		} catch(Exception e) {
			JournalLogger.log(9998, 48, e);
		}
	}

	/**
	 * flush
	 * @exception IOException - thrown on IO error
	 */
	public void flush() throws IOException
	{
		writer.flush();
	}

	/**
	 * dateStamp
	 *
	 * @return datestmp
	 */
	protected char[] dateStamp()
	{
		// Format date according to a property 
		if (gDateFormat != null) {
			// Without a configured format, the stamp is the current milliseconds as 16 hex digits.
			String s = DateTimeDT.currentDate(gDateFormat, null);
			char[] ca = new char[s.length()];
			s.getChars(0, ca.length, ca, 0);
			return ca;
		}
		return longToChars(System.currentTimeMillis());
	}

	/**
	 * chars array
	 */
   	static final char[] chars =
	{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	 'a', 'b', 'c', 'd', 'e', 'f'};
   	
	/**
	 * longToChars
	 *
	 * @param l - long to convert
 	 * @return char array
	 */
	public static final char[] longToChars(long l)
	{
		// based on Long.toHexString() and Long.toString(long, radix)
		char[] b = new char[16];
   		// The result is always 16 lowercase hex characters, zero-padded: 255 becomes
   		// "00000000000000ff". The unsigned shift stops negative values after 16 digits.
   		int pos = 16;
   		int radix = 16;
   		long mask = radix - 1;
   		do
		{
	 		--pos;
	 		b[pos] = chars[(int)(l & mask)];
	 		l >>>= 4;
   		}
	   	while (l != 0);

	   	while(pos > 0)
	   	{
			--pos;
			b[pos] = '0';
   		}
  	return b;
	}

	/**
	 * intToChars
	 *
	 * @param l - int to convert
 	 * @return char array
	 */
	public static final char[] intToChars(int l)
	{
		// based on Int.toHexString() and Int.toString(long, radix)
		char[] b = new char[8];
   		int pos = 8;
   		int radix = 16;
   		int mask = radix - 1;
   		do {
	 		--pos;
	 		b[pos] = chars[l & mask];
	 		// The unsigned shift on an int gives 8 digits at most, so negative values fill the
	 		// array exactly.
	 		l >>>= 4;
   		} while (l != 0);

	   	while(pos > 0) {
			--pos;
			b[pos] = '0';
   		}
  	return b;
	}

	/**
	 * shortToChars
	 *
	 * @param l - short to convert
 	 * @return char array
	 */
	public static final char[] shortToChars(short l)
	{
		// based on Short.toHexString() and Short.toString(long, radix)
		char[] b = new char[4];
   		// The result is always 4 hex characters: -1 becomes "ffff".
   		int pos = 4;
   		int radix = 16;
   		int mask = radix - 1;
   		do {
	 		--pos;
	 		b[pos] = chars[l & mask];
	 		// shift as unsigned 16 bits so negative values terminate
	 		l = (short) ((l & 0xffff) >>> 4);
   		} while (l != 0);

	   	while(pos > 0) {
			--pos;
			b[pos] = '0';
   		}
  	return b;
	}

	/**
	 * getPath
	 *
	 * @return the path
	 */
	public String getPath()
	{
		return path;
	}
}

package com.wm.app.b2b.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Implements a buffered writer, that is it's contents can be queried.
 *
 */
public class LogBufferWriter extends LogWriter
{
	
	/**
	 * Capacity of the in-memory ring buffer; once 35 entries are held, each new entry overwrites
	 * the oldest one.
	 */
	static final int MAX = 35;

	/**
	 * buffer
	 */
	String[] gBuffer = new String[MAX];

	/**
	 * top for buffer
	 */
	int gTop = 0; 

	/**
	 * current number of entries for buffer
	 */
	int gNum = 0;

	/**
	 * create LogBufferWriter
	 *
	 * @exception IOException if couldn't create file.
	 */
	LogBufferWriter(String path) throws IOException
	{
		this (path, true);
	}

	/**
	 * create LogBufferWriter
	 * 
	 * @param path
	 *            the file name
	 * @param addStartEnd
	 *            whether to add start/end delimiters or not
	 * @throws IOException
	 *             if couldn't create file.
	 */
	LogBufferWriter(String path, boolean addStartEnd) throws IOException {
		super(path, addStartEnd);
		// Runs after the file is open, so the buffer is reloaded from the file and ends up holding
		// its last MAX lines, including the start marker just written.
		prebuffer();
	}

	/**
	 * create LogBufferWriter
	 *
	 * @exception IOException if couldn't create file.
	 */
	LogBufferWriter(String path, String encoding) throws IOException
	{
		this (path, encoding, true);
	}
	
	/**
	 * create LogBufferWriter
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
	LogBufferWriter(String path, String encoding, boolean addStartEnd) throws IOException {
		super(path, encoding, addStartEnd);
		prebuffer();
	}

	/**
	 * getBuffer
	 *
	 * @param reverse - if true, returned array is in reverse (newest to oldest)
	 * 	order, otherwise it's in original (oldest to newest) order.
	 *
	 * @return the buffered entries as string array.
	 */
	public String[] getBuffer(boolean reverse)
	{
		// Always MAX long, so slots from gNum onward stay null.
		String[] retval = new String[MAX];
		int pos;
		if(reverse)
		{
			// The oldest entry is at gTop once the buffer has wrapped, and at slot 0 before.
			pos = (gNum == MAX) ? gTop : 0;
			for(int i = gNum - 1 ; i >= 0 ; i--)
			{
				retval[i] = gBuffer[pos];
				if(++pos >= MAX)
					pos = 0;
			}
		}
		else
		{
			if(gNum == MAX)
			{
				// When full, gTop points at the oldest entry, so copying starts there and wraps.
				// After 40 writes, gTop is 5 and retval[0] is the 6th write.
				pos = gTop;
				for(int i = 0 ; i < gNum ; i++)
				{
					retval[i] = gBuffer[pos];
					if(++pos >= MAX)
						pos = 0;
				}
			}
			else
			{
				// Until the buffer first fills, nothing has wrapped and entries sit in slots 0 to
				// gNum-1 in order.
				for(int i = 0 ; i < gNum ; i++)
					retval[i] = gBuffer[i];
			}			
		}
		return retval;
	}

	/**
	 * prebuffer - load the file into the buffer
	 */
	private void prebuffer() throws IOException
	{
		File f = new File(path);
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			String line = br.readLine();
			while(line != null)
			{
				// Lines read back from the file already carry their stamp, so none is added.
				buffer(line, false);
				line = br.readLine();
			}
		} finally {
			br.close();
		}
	}

	/**
	 * write with buffer
	 *
	 * @param msg - msg
	 */
	public synchronized void write(String msg)
	{
		write(msg.toCharArray(), 0, msg.length());
	}

	/**
	 * write with buffer
	 *
	 * @param msg - msg
	 */
	public synchronized void write(char[] msg)
	{
		write(msg, 0, msg.length);
	}

	/**
	 * write with buffer
	 *
	 * @param msg - msg
	 * @param off - offset in char array
	 * @param len - number of chars
	 */
	public synchronized void write(char[] msg, int off, int len)
	{
		// Only these three overloads feed the buffer. LogWriter's separator overloads are not
		// overridden here, so text written through them reaches the file but not the buffer.
		buffer(new String(msg, off, len), true);
		super.write(msg, off, len);
	}

	/**
	 * buffer message
	 *
	 * @param msg - msg
	 */
	public synchronized void buffer(String msg, boolean addTimestamp)
	{
		// LogWriter's constructor writes the start marker through this class before its field
		// initializers run, so gBuffer can still be null here. The initializers then reset the
		// buffer, and prebuffer reloads it.
		if(gBuffer == null)
			gBuffer = new String[MAX];
		
		if(addTimestamp)
			msg = new String(super.dateStamp()) + " " + msg; 

		gBuffer[gTop] = msg;
		gTop++;
		if(gTop >= MAX)
			gTop = 0;

		// gNum stops at MAX while gTop keeps wrapping.
		if(gNum < MAX)
			gNum++;
	}
}

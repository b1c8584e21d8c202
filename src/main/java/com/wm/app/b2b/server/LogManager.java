package com.wm.app.b2b.server;

import com.wm.app.b2b.server.stats.Statistics;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

/**
 * OutputStream manager for our log files.
 * This handles the open/close requests.
 * It also provides an "All" buffer for use by
 * things like GEN.AUD that need to see the data.
 */
public class LogManager
{
	
	/**
	 * Currently open files.
	 */
	static Vector openFiles = new Vector(5);

	/**
	 * Opens a new OutputStream for fname.
	 * Unless fname starts with "logs", the server log directory is prepended to fname.
	 * The file is added to openFiles.
	 */
	public static LogOutputStream openLogFile(String fname)
	{
		synchronized(openFiles) {
			try {
				File f = null;
				// Names starting with "logs" are taken as given; any other name is resolved under
				// the server log directory.
				if(fname.startsWith("logs"))
					f = new File(fname);
				else
					f = new File(Server.getLogDir(), fname);
				// The canonical path is stored, and getLogBuffer matches file names against it.
				String path = f.getCanonicalPath();
				LogOutputStream os = new LogOutputStream(path);
				openFiles.addElement(os);
				return os;
			} catch(Exception e) {
				// A failure is logged and null is returned instead of an exception.
				JournalLogger.log(9998, 48, e);
			}
			return null;
		}
	}

	/**
	 * Opens a new LogWriter for fname.
	 * The file is added to openFiles.
	 */
	public static LogWriter openLogWriter(String fname)
	{
		return openLogWriter(fname, null);
	}

	/**
	 * Opens a new LogWriter for fname.
	 * The file is added to openFiles.
	 */
	public static LogWriter openLogWriter(String fname, boolean addStartEnd)
	{
		return openLogWriter(fname, null, addStartEnd);
	}
	
	/**
	 * Opens a new LogWriter for fname with the given encoding.
	 * The file is added to openFiles.
	 * 
	 * @param fname
	 *            File name of the log file
	 * @return the {@link LogWriter} object, or <b>null</b> if it could not be opened
	 */
	public static LogWriter openLogWriter(String fname, String encoding)
	{
		return openLogWriter(fname, encoding, true);
	}

	/**
	 * Opens a new LogWriter for fname with the given encoding.
	 * The file is added to openFiles.
	 * 
	 * @param fname
	 *            File name of the log file
	 * @param encoding
	 *            Character encoding to be used for writing to the log file. If <b>null</b> is passed, it will use the default encoding set by system properties
	 * @param addStartEnd
	 *            Flag for including the delimiters
	 * @return the {@link LogWriter} object, or <b>null</b> if it could not be opened
	 */
	public static LogWriter openLogWriter(String fname, String encoding, boolean addStartEnd)
	{
		synchronized(openFiles) {
			try {
				File f = null;
				// Unlike openLogFile, fname is not placed under the server log directory.
				f = new File(fname);
				String path = f.getCanonicalPath();

				LogWriter lw;
				// A null encoding selects the constructor that fixes the encoding to UTF8.
				if (encoding == null) {
					// Every writer opened here is a LogBufferWriter, so getLogBuffer can find it.
					lw = new LogBufferWriter(path, addStartEnd);
				} else {
					lw = new LogBufferWriter(path, encoding, addStartEnd);
				}
				openFiles.addElement(lw);
				return lw;
			} catch(Exception e) {
				JournalLogger.log(9998, 48, e);
			}
			return null;
		}
	}

	/**
	 * Rotates the logs daily, ie. closes/opens all
	 * current files and move the old ones to
	 * a directory in logs/daily/
	 * by yyyy/mm/dd/hh_mm.
	 * @returns a File object representing the new logs directory.
	 */
	public static File rotateDaily()
	{
		synchronized(openFiles)	{
			Calendar cal = Calendar.getInstance();
			// MONTH is zero-based, hence the +1. At 9:05 the last directory level is "09_05".
			File dest = new File(Server.getLogDir(), "daily" + File.separator
				+ cal.get(Calendar.YEAR) + File.separator
				+ getPadNum(cal.get(Calendar.MONTH)+1) + File.separator
				+ getPadNum(cal.get(Calendar.DAY_OF_MONTH)) + File.separator
				+ getPadNum(cal.get(Calendar.HOUR_OF_DAY)) + "_" + getPadNum(cal.get(Calendar.MINUTE)));
			dest.mkdirs();

			Enumeration e = openFiles.elements();
			while(e.hasMoreElements()) {
				// Each file has its own try, so one failed rotation does not stop the others.
				try {
					// This is a bit ugly, but...
					Object o = e.nextElement();
					if(o instanceof LogWriter) {
						LogWriter lw = (LogWriter)o;
						lw.rotate(dest);
					} else {
						// Anything that is not a LogWriter is cast to LogOutputStream. Any other
						// type throws ClassCastException, which is caught and logged below.
						LogOutputStream los = (LogOutputStream)o;
						los.rotate(dest);
					}
				} catch(Exception ex) {
					JournalLogger.log(9998, 48, ex);
				}
			}
			// And we need to clean up some more stuff...
			Statistics.clearSysErrors();
			return dest;
		}
	}

	/**
	 * Rotates the logs based on the log IDs.
	 * @param flat not used
	 * @returns a String representing the logID inserted into the rotated file names.
	 */
	public static String rotateDaily(boolean flat)
	{	    
		synchronized(openFiles)	{
			Calendar cal = Calendar.getInstance();
			// The ID has 15 characters: 8 date digits, "_" and 6 time digits, with a 4-digit year.
			// doStatLogPruning depends on this width.
			String theID = cal.get(Calendar.YEAR) +
				getPadNum(cal.get(Calendar.MONTH)+1) +
				getPadNum(cal.get(Calendar.DAY_OF_MONTH)) + "_" +
				getPadNum(cal.get(Calendar.HOUR_OF_DAY)) +
				getPadNum(cal.get(Calendar.MINUTE)) +
				getPadNum(cal.get(Calendar.SECOND));

			Enumeration e = openFiles.elements();
			while(e.hasMoreElements()) {
				try {
					// This is a bit ugly, but...
					Object o = e.nextElement();
					if(o instanceof LogWriter) {
						LogWriter lw = (LogWriter)o;
						lw.rotate(theID);
					} else {
						LogOutputStream los = (LogOutputStream)o;
						los.rotate(theID);
					}
				} catch(Exception ex) {
					JournalLogger.log(9998, 48, ex);
				}
				// Pruning runs inside the loop, once after each file is rotated.
				doStatLogPruning();
			}
			// And we need to clean up some more stuff...
			Statistics.clearSysErrors();
			return theID;
		}
	}

	/**
	 * Prepend a 0 to single-digit numbers.
	 * @param num the number to pad.
	 * @return the padded number string.
	 */
	private static String getPadNum(int num) {
		// Pads only below 10, which gives every calendar field used here exactly two digits.
		return (num < 10) ? "0" + num : Integer.toString(num);
	}

	/**
	 * Closes/flushes the OutputStream and removes it from openFiles.
	 */
	public static void closeLogFile(OutputStream os)
	{
		synchronized(openFiles) {
			try {
				// Removal happens before close, so the entry leaves openFiles even if close
				// throws.
				openFiles.removeElement(os);
				os.close();
			} catch(Exception e) {
				JournalLogger.log(9998, 48, e);
			}
		}
	}

	/**
	 * Closes/flushes the Writer and removes it from openFiles.
	 */
	public static void closeLogFile(Writer os)
	{
		synchronized(openFiles) {
			try {
				openFiles.removeElement(os);
				os.close();
			} catch(Exception e) {
				JournalLogger.log(9998, 48, e);
			}
		}		
	}

	/**
	 * Removes the Writer from openFiles.
	 */
	public static void removeLogFile(Writer os)
	{
		synchronized(openFiles) {
			try {
				openFiles.removeElement(os);
			} catch(Exception e) {
				JournalLogger.log(9998, 48, e);
			}
		}		
	}

	/**
	 * Removes the OutputStream from openFiles.
	 */
	public static void removeLogFile(OutputStream os)
	{
		synchronized(openFiles) {
			try {
				openFiles.removeElement(os);
			} catch(Exception e) {
				JournalLogger.log(9998, 48, e);
			}
		}		
	}

	/**
	 * Writes the msg to ALL currently open files.
	 */
	public static void writeAll(String msg)
	{
		synchronized(openFiles) {
			Enumeration e = openFiles.elements();
			while(e.hasMoreElements()) {
				Object o = e.nextElement();
				if(o instanceof LogOutputStream)
					((LogOutputStream)o).write(msg);
				else if(o instanceof LogWriter)
					((LogWriter)o).write(msg);
			}
		}
	}

	/**
	 * getLogBuffer
	 *
	 * @param fname - file name minus directoy (GEN.AUD for example).
	 * @param reverse - buffer in reverse order.
	 * @return buffer as a String array
	 * */
	public static String[] getLogBuffer(String fname, boolean reverse)
	{
		// Returns the buffer of the first LogBufferWriter whose path contains fname, and null if
		// there is none. A short fname can match several files.
		Enumeration e = openFiles.elements();
		while(e.hasMoreElements()) {
			Object o = e.nextElement();
			if(o instanceof LogBufferWriter && ((LogBufferWriter)o).getPath().indexOf(fname) > -1)
			{
				return (((LogBufferWriter)o).getBuffer(reverse));
			}
		}
		return null;
	}
	
    /**
	 * Prunes the Stats Service logs based on Statistics.maxFiles. If this is not positive
	 * then the log files will not be pruned.
	 */
	static void doStatLogPruning(){
	    // A zero or negative maxFiles turns pruning off.
	    if(Statistics.maxFiles <= 0) return;
    		
		String path="";
    		
		// The first entry in openFiles is taken as the stats log. Its only caller runs inside the
		// rotation loop, so the Vector is not empty there.
		Object o = openFiles.firstElement();
		if(o instanceof LogWriter) {
			path = ((LogWriter)o).getPath();
		} else {
			path = ((LogOutputStream)o).path;
		}
		File statsLog = new File(path);
		File logDir = statsLog.getParentFile();
    	
		String logName = statsLog.getName();
		// pruning search will use the log name in which the files to be pruned will be of similar
		// length.
		int pruneTargetLength = logName.length()+15;
    	
		// The extension is dropped because rotate(String) inserts the ID before it, so rotated
		// files share only this prefix.
		int inx = logName.lastIndexOf(".");
		if(inx > 0){
			logName = logName.substring(0, inx);
		}
		
		String prefixName = logName;
		
    	
		File[] statsLogs = logDir.listFiles((file) -> file.getName().startsWith(prefixName)
							   	   	   			   && file.getName().length() == pruneTargetLength);
		// The IDs are fixed-width digits, so name order is oldest first, and the loop deletes the
		// oldest files.
		Arrays.sort(statsLogs);
		if(Statistics.maxFiles-1 <= statsLogs.length){
		    // +15 for the YYYYMMDD_HHMMSS id inserted on rotation, +1 for the active log file that is not renamed yet
		    int filesToDelete = statsLogs.length-Statistics.maxFiles+1;
		    for(File sLog: statsLogs){
		        if(filesToDelete < 1) break;
		        sLog.delete();
		        filesToDelete--;
		    }
		}
	}
}

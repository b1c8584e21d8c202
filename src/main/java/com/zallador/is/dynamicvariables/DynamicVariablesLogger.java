package com.zallador.is.dynamicvariables;

import com.wm.util.JournalLogger;

/** Writes the numbered messages to the server's journal. Levels: 1 error, 2 warning, 3 info, more is debug. */
public class DynamicVariablesLogger
{
	private static final int FACILITY = 0;

	public static void logError(int id, Object... args)
	{
		log(id, 1, args);
	}

	public static void logInfo(int id, Object... args)
	{
		log(id, 3, args);
	}

	public static void log(int id, int level, Object... args)
	{
		String text = DynamicVariablesHelper.getMessage(id, args);
		if (level <= 1)
			JournalLogger.logError(id, FACILITY, text);
		else if (level == 2)
			JournalLogger.logWarning(id, FACILITY, text);
		else if (level == 3)
			JournalLogger.logInfo(id, FACILITY, text);
		else
			JournalLogger.logDebug(id, FACILITY, text);
	}
}

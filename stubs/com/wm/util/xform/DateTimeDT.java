// Stand-in for the server's DateTimeDT: formats the current date and time.
package com.wm.util.xform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeDT {
	/** Formats now with a SimpleDateFormat pattern, in the given time zone or the server's when null. */
	public static String currentDate(String pattern, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		if (zone != null)
			f.setTimeZone(zone);
		return f.format(new Date());
	}
}

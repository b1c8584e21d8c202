package com.zallador.is.util;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * RFC 3339 dates: full-date ("2024-01-15") and date-time ("2024-01-15T10:30:00Z", any offset on
 * input). Dates are days in UTC; output is always in UTC. A bad text throws the unchecked
 * java.time.format.DateTimeParseException.
 */
public final class DateUtil {

	private DateUtil() {
	}

	public static Date stringToDate(String date) {
		return Date.from(LocalDate.parse(date.trim()).atStartOfDay(ZoneOffset.UTC).toInstant());
	}

	/** RFC 3339 allows a lower-case "t" and "z", and a space between date and time. */
	public static Date stringToDatetime(String datetime) {
		String s = datetime.trim().toUpperCase(Locale.ROOT);
		if (s.length() > 10 && s.charAt(10) == ' ')
			s = s.substring(0, 10) + 'T' + s.substring(11);
		return Date.from(OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
	}

	public static String dateToString(Date date) {
		return LocalDate.ofInstant(date.toInstant(), ZoneOffset.UTC).toString();
	}

	/** Seconds always, a fraction only when there is one, and "Z". */
	public static String datetimeToString(Date datetime) {
		return DateTimeFormatter.ISO_INSTANT.format(datetime.toInstant());
	}
}

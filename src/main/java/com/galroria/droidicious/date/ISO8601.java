/*
 * Parses a seconds-precision ISO 8601 timestamp, which must carry a zone designator, into epoch
 * milliseconds.
 */
package com.galroria.droidicious.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the ISO 8601 times of the Delicious API, such as "2013-05-02T10:11:12Z".
 */
public class ISO8601 {

	/**
	 * @return milliseconds since the epoch; "Z" or an offset such as "+02:00" gives the zone
	 */
	public static long toTime(String iso8601) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing throws ParseException for out-of-range fields such as month 13 instead of
		// rolling them into the next year.
		format.setLenient(false);
		return format.parse(iso8601).getTime();
	}
}

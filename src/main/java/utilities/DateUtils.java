/*
 * Formats a date as day, short month, year and time in UI.defaultLocale, returning an empty string
 * on failure.
 */
package utilities;

import core.UI;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static String getParsedData(Date d) {
		String data = "";
		try {
			SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
			data = f.format(d);
		} catch (Exception e) {
		}
		return data;
	}
}

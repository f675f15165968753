/*
 * Compares strings holding dates in the "dd MMM yyyy  HH:mm" pattern, with two spaces before the
 * time, in the application's default locale. The comparison is chronological.
 */
package TorlaLia;

import core.UI;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<String>
{
	public int compare(String o1,String o2)
	{
		SimpleDateFormat f=new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
		Date d1=parse(f,o1);
		Date d2=parse(f,o2);
		// Unparsable input sorts before any date; two unparsable values give 0.
		if(d1==null||d2==null)
			return d1==null?(d2==null?0:-1):1;
		return d1.compareTo(d2);
	}

	/**
	 * Returns null instead of throwing for text that does not parse, including null input.
	 */
	private static Date parse(SimpleDateFormat f,String s)
	{
		try
		{
			return f.parse(s);
		}catch(Exception e)
		{
			return null;
		}
	}
}

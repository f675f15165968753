package TorlaLia;

import core.UI;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<String>
{
	public int compare(String o1,String o2)
	{
		try
		{
			// Two spaces separate year and hour; month names follow UI.defaultLocale.
			SimpleDateFormat f=new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
			Date d1=f.parse(o1);
			Date d2=f.parse(o2);
			if(d1.before(d2))
				return -1;
			else if(d1.after(d2))
				return 1;
		}catch(Exception e){}
		// Unparsable input and equal dates both give 0.
		return 0;
	}
}

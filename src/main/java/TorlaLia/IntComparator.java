package TorlaLia;

import java.util.Comparator;

/**
 * Compares table cells holding numbers; empty or non-numeric cells come first.
 */
public class IntComparator implements Comparator<Object>
{
	public int compare(Object o1,Object o2)
	{
		return Long.compare(value(o1), value(o2));
	}

	static long value(Object o)
	{
		try
		{
			return Long.parseLong(String.valueOf(o).trim());
		}catch(Exception e){
			return Long.MIN_VALUE;
		}
	}
}

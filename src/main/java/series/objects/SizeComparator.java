package series.objects;

import java.util.Comparator;

/**
 * COMPARE THE SIZE STRINGS (XX KB, XX MB, XX GB)
 */
public class SizeComparator implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {

		// Input must contain KB, MB or GB, or be exactly "0 B"; anything else leaves an empty
		// string and parseLong throws NumberFormatException.
		String ii1 = "";
		String ii2 = "";

		//convert string into integer strings
		if (o1.contains("KB"))
			ii1 = o1.replace(",", "").replace(" KB", "");
		if (o2.contains("KB"))
			ii2 = o2.replace(",", "").replace(" KB", "");
		// Units scale by 1000 after commas are dropped: "1,024 KB" gives 1024, "3 MB" gives 3000,
		// "2 GB" gives 2000000.
		if (o1.contains("MB")) {
			ii1 = o1.replace(",", "").replace(" MB", "");
			ii1 = ii1 + "000";
		}
		if (o2.contains("MB")) {
			ii2 = o2.replace(",", "").replace(" MB", "");
			ii2 = ii2 + "000";
		}
		if (o1.contains("GB")) {
			ii1 = o1.replace(",", "").replace(" GB", "");
			ii1 = ii1 + "000000";
		}
		if (o2.contains("GB")) {
			ii2 = o2.replace(",", "").replace(" GB", "");
			ii2 = ii2 + "000000";
		}

		//empty size
		if (o1.equals("0 B")) { ii1 = "0"; }
		if (o2.equals("0 B")) { ii2 = "0"; }

		//verify which integer is greater than the other
		long i1 = Long.parseLong(ii1);
		long i2 = Long.parseLong(ii2);
		if (i1 < i2) { return -1; }
		else if (i1 > i2) { return 1; }
		else return 0;
	}//end compare
}//end sizeComparator

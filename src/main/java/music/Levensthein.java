package music;

import org.apache.commons.lang.StringUtils;

/**
 * Edit distance between a file name and a track name.
 */
public class Levensthein {

	public static int getLevenshteinDistance(String s, String t) {
		return StringUtils.getLevenshteinDistance(s, t);
	}
}

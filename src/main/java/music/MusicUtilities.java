/*
 * Formats a whole number of seconds as minutes:seconds with two-digit seconds, e.g. "185" gives
 * "3:05"; unparseable input gives "N/A".
 */
package music;

public class MusicUtilities {
	public static String gettrackDuration(String seconds) {
		String duration="N/A";
		try {
			int secon = Integer.parseInt(seconds);
			int min = secon / 60;
			int sec = secon % 60;
			String secs = sec+"";
			if (sec < 10) {
				secs = "0" + sec;
			}
			duration = min + ":" + secs;
		} catch (Exception e) {
			
		}
		return duration;
	}

}

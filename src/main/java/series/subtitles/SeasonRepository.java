package series.subtitles;

import java.net.URL;

/**
 * One folder of a subtitle site: its name (a season, or a category such as "720p") and the URL
 * of its list.
 */
public class SeasonRepository {
	String season = "";
	URL url = null;

	public String getSeason() { return season; }
	public void setSeason(String season) { this.season = season; }
	public URL getUrl() { return url; }
	public void setUrl(URL url) { this.url = url; }
}

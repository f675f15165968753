package music;

import java.util.ArrayList;

/**
 * An album read from Last.fm. The id is its MusicBrainz id, or "" when it has none.
 */
public class Album {

	String id = "";
	String title = "";
	String cover_large = "";
	String releasedate = "";
	ArrayList<Track> tracks = new ArrayList<Track>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover_large() {
		return cover_large;
	}

	public void setCover_large(String cover_large) {
		this.cover_large = cover_large;
	}

	public String getReleasedate() {
		return releasedate;
	}

	public void setReleasedate(String releasedate) {
		this.releasedate = releasedate;
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}
}

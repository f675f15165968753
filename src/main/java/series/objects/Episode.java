/*
 * Holds one episode as TVDBParser and TVRageParser fill it from their feeds; every text field
 * starts as an empty string, so an unset value reads as "" and never as null.
 */
package series.objects;

/**
 * One episode of an episode list. idNumber is the "1x05" code; every text defaults to "".
 */
public class Episode {

	/**
	 * Season, then "x", then the episode number padded to two digits: season 2 episode 7 gives
	 * "2x07" and episode 12 gives "2x12"; season 0 marks specials.
	 */
	private String idNumber = "";
	private boolean special = false;
	private String episodeName = "";
	private String airdate = "";
	private String description = "";
	/**
	 * Full image URL; a TVDB episode without a filename keeps it empty.
	 */
	private String screen = "";
	private String link = "";
	/**
	 * Director, guest stars and writer are set only from TVDB records, which turn pipe-separated
	 * lists into comma-separated names; TVRage lists leave all three empty.
	 */
	private String director = "";
	private String guestStars = "";
	private String writer = "";
	private String rating = "";

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	public String getEpisodeName() {
		return episodeName;
	}

	public void setEpisodeName(String episodeName) {
		this.episodeName = episodeName;
	}

	public String getAirdate() {
		return airdate;
	}

	public void setAirdate(String airdate) {
		this.airdate = airdate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getGuestStars() {
		return guestStars;
	}

	public void setGuestStars(String guestStars) {
		this.guestStars = guestStars;
	}

	public String getWriter() {
		return writer;
	}

	public void setWriter(String writer) {
		this.writer = writer;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}
}

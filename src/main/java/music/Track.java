package music;

/**
 * A track read from Last.fm; the duration is in whole seconds, as text.
 */
public class Track {

	String name = "";
	String duration = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}

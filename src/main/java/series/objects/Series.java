package series.objects;

/**
 * A TV series as found by a search (TVRage, Itasa) or read from TVSerial: id is the TVRage id for
 * searches and the Itasa id for Itasa lists.
 */
public class Series {

	private String id = "";
	private String name = "";
	private String year = "";
	private String status = "";
	private String nextEpisode = "";
	private String lastEpisode = "";
	private boolean is_new = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getNextEpisode() {
		return nextEpisode;
	}

	public void setNextEpisode(String nextEpisode) {
		this.nextEpisode = nextEpisode;
	}

	public String getLastEpisode() {
		return lastEpisode;
	}

	public void setLastEpisode(String lastEpisode) {
		this.lastEpisode = lastEpisode;
	}

	public boolean isIs_new() {
		return is_new;
	}

	public void setIs_new(boolean is_new) {
		this.is_new = is_new;
	}
}

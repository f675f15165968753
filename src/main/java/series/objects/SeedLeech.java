package series.objects;

/**
 * Seeds and leechers of one torrent feed item, with its episode code and its index in the feed.
 */
public class SeedLeech {
	int seeds = 0;
	int leechs = 0;
	String code = "";
	int id = 0;

	public int getSeeds() { return seeds; }
	public void setSeeds(int seeds) { this.seeds = seeds; }
	public void setLeechs(int leechs) { this.leechs = leechs; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
}

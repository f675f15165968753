package Objects;

/**
 * A torrent feed item: a news item that also carries the file size and the seeds and leeches
 * counts. The torrent link is kept in imageLink.
 */
public class NewsItemTorrent extends NewsItems {
	private String filesize = "0";
	private String seeds = "";
	private String leeches = "";

	public void setFilesize(String filesize) { this.filesize = filesize; }
	public String getFilesize() { return filesize; }
	public void setSeeds(String seeds) { this.seeds = seeds; }
	public String getSeeds() { return seeds; }
	public void setLeeches(String leeches) { this.leeches = leeches; }
	public String getLeeches() { return leeches; }
}

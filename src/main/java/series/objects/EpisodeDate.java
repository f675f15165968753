/*
 * Carries the guide fields of one upcoming episode as plain strings, plus a parsed Date that alone
 * decides the sort order.
 */
package series.objects;

import java.util.Date;

/**
 * A TV guide entry: a series with its next episode and air date. Entries sort by air date, the
 * undated ones last.
 */
public class EpisodeDate implements Comparable<EpisodeDate> {

	private String serial_name = "";
	private String episode_name = "";
	private String lastAired = "";
	private String status = "";
	private String original_date = "";
	/**
	 * Null marks an entry without a usable date; compareTo places such entries after every dated
	 * one.
	 */
	private Date parsedDate = null;
	private boolean update = false;
	private boolean ok = false;

	public String getSerial_name() {
		return serial_name;
	}

	public void setSerial_name(String serial_name) {
		this.serial_name = serial_name;
	}

	public String getEpisode_name() {
		return episode_name;
	}

	public void setEpisode_name(String episode_name) {
		this.episode_name = episode_name;
	}

	public String getLastAired() {
		return lastAired;
	}

	public void setLastAired(String lastAired) {
		this.lastAired = lastAired;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOriginal_date() {
		return original_date;
	}

	public void setOriginal_date(String original_date) {
		this.original_date = original_date;
	}

	public Date getParsedDate() {
		return parsedDate;
	}

	public void setParsedDate(Date parsedDate) {
		this.parsedDate = parsedDate;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	/**
	 * Dated entries compare by their Date, an undated entry sorts after a dated one, and two
	 * undated entries tie. For example, a March 1 entry compared with an undated one gives -1, and
	 * the reverse comparison gives 1, so a sort puts the March 1 entry first; March 1 against
	 * March 8 gives a negative result.
	 */
	public int compareTo(EpisodeDate o) {
		if (parsedDate == null)
			return o.parsedDate == null ? 0 : 1;
		if (o.parsedDate == null)
			return -1;
		return parsedDate.compareTo(o.parsedDate);
	}
}

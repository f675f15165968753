/*
 * Holds an artist's id, full name and folder as plain strings that start empty; only the id and
 * name can be read back.
 */
package music;

/**
 * One row of the Artist table.
 */
public class Artist {

	String id = "";
	String complete_name = "";
	String folder = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getComplete_name() {
		return complete_name;
	}

	public void setComplete_name(String complete_name) {
		this.complete_name = complete_name;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}
}

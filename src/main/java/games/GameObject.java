/*
 * Holds one games.db row as strings. Every field starts as "", and getConsoles turns NULL id,
 * folder, emulator and app columns into "" as well, so those getters never return null for its
 * rows.
 */
package games;

/**
 * One row of the Games or Consoles table; type is "game" or "console".
 */
public class GameObject {

	String name = "";
	String type = "";
	String id = "";
	String folder = "";
	String emulator = "";
	String app = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getEmulator() {
		return emulator;
	}

	public void setEmulator(String emulator) {
		this.emulator = emulator;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}
}

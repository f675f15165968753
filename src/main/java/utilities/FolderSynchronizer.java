package utilities;

import core.UI;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FolderSynchronizer {

	/**
	 * Only files with these exact names are copied, in either direction.
	 */
	final static String[] filesFT = { "serial.db", "serial.dat", "music.dat",
			"music.db", "reg.dat", "news.db", "movies.db", "movies.dat",
			"games.db", "games.dat", "fav.dat" };

	/**
	 * Copies the known .dat and .db files from the sync folder into the
	 * program folder.
	 * 
	 * @return always true
	 */
	public static boolean synchronizeIn() {
		boolean ok = true;
		String syncFolder = UI.node.get("SyncFolder", "");
		// An empty SyncFolder preference turns syncing off.
		if (!syncFolder.equals("") && syncFolder != null) {
			File sf = new File(syncFolder);
			if (sf.isDirectory()) {// folder exists
				File f = new File(syncFolder);
				// Each file in the sync folder is matched by name against the known list, and a
				// match overwrites the program folder copy.
				File files[] = f.listFiles();
				for (int i = 0; i < files.length; i++) {
					File fi = files[i];
					for (int y = 0; y < filesFT.length; y++) {
						File ff = new File(UI.programFolder + "/"
								+ filesFT[y]);
						if (fi.getName().equals(ff.getName())) {
							try {
								FileUtils.copyFile(fi, ff, true); // keeps the file date
							} catch (IOException e) {
								// Copy failures are only printed, so the method still returns
								// true.
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Copies the known .dat and .db files from the program folder into the
	 * sync folder.
	 * 
	 * @return always true
	 */
	public static boolean synchronizeOut() {
		boolean ok = true;
		String syncFolder = UI.node.get("SyncFolder", "");
		if (!syncFolder.equals("") && syncFolder != null) {
			File sf = new File(syncFolder);
			if (sf.isDirectory()) {
				for (int y = 0; y < filesFT.length; y++) {
					File ff = new File(UI.programFolder + "/" + filesFT[y]);
					if (ff.exists()) {
						try {
							// A failed copy is printed and the remaining files are still copied.
							FileUtils.copyFileToDirectory(ff, sf);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return ok;
	}
}

/*
 * Saves and loads a Swing tree model with Java serialization, in a file under UI.programFolder.
 * loadFeeds returns null both when the file is absent and, after an error dialog, when reading
 * fails, so callers must handle null. saveFeeds first creates the program folder if needed.
 */
package utilities;

import core.UI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

public class FeedManager {
	public static DefaultTreeModel loadFeeds(String filename) {
		DefaultTreeModel feeds = null;
		try {
			// The name is appended directly, so UI.programFolder must end with a separator or
			// filename start with one.
			File f = new File(UI.programFolder + filename);
			if (f.exists()) {
				try (FileInputStream fis = new FileInputStream(UI.programFolder
						+ filename)) {
					ObjectInputStream in = new ObjectInputStream(fis);
					feeds = (DefaultTreeModel) in.readObject();
					in.close();
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Error while loading tree items", "error",
					JOptionPane.ERROR_MESSAGE);
		}
		return feeds;
	}

	public static void saveFeeds(DefaultTreeModel feeds, String filename) {
		try {
			File f = new File(UI.programFolder);
			if (!f.exists()) {
				// mkdir creates only the last directory level; if that fails, the FileOutputStream
				// below throws and the save error dialog appears.
				f.mkdir();
			}
			f = new File(UI.programFolder + filename);
			try (FileOutputStream o = new FileOutputStream(f)) {
				ObjectOutputStream out = new ObjectOutputStream(o);
				// Every node and user object in the tree must be serializable, or writeObject
				// throws and the save fails.
				out.writeObject(feeds);
				out.close();
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Error while saving tree items", "error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}

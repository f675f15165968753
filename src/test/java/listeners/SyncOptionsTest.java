/*
 * Drives the Sync Options dialog from the test thread. The dialog is opened on the event thread,
 * and the folder field is filled through invokeAndWait. Each button press is queued with
 * invokeLater, which leaves the test thread free to answer the confirmation and message dialogs
 * that follow. The test checks the empty-folder and missing-folder messages, then a copy out of
 * the program folder and an import back into it, and finally that the typed folder was stored as
 * the SyncFolder preference.
 */
package listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.UI;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sites.Gui;

public class SyncOptionsTest {

	/** Clicks a button of the Sync Options dialog and answers the message that follows; returns its text. */
	private static String press(JDialog sync, String label, boolean confirm) throws Exception {
		AbstractButton button = Gui.find(sync.getContentPane(), AbstractButton.class, label);
		// The click is queued instead of run here because its handler opens modal dialogs, and
		// those would block this thread before it could answer them.
		SwingUtilities.invokeLater(button::doClick);
		// With confirm set, a yes/no question comes first and is answered yes; the closing OK
		// message is always answered, and its text is returned.
		if (confirm)
			Gui.answer(JOptionPane.YES_OPTION);
		return Gui.answer(JOptionPane.OK_OPTION);
	}

	@Test
	public void syncInAndOutUseTheTypedFolder() throws Exception {
		File program = new File(UI.programFolder);
		program.mkdirs();
		File sync = Files.createTempDirectory("sync").toFile();
		Files.write(new File(program, "reg.dat").toPath(), "feeds".getBytes());
		Files.write(new File(sync, "fav.dat").toPath(), "bookmarks".getBytes());
		// Clears the stored folder, so the last assertion can pass only if a press stored the
		// typed path.
		UI.node.put("SyncFolder", "");

		SwingUtilities.invokeLater(() -> new SyncOptions().actionPerformed(null));
		JDialog dialog = Gui.dialog("Sync Options");
		JTextField field = Gui.find(dialog.getContentPane(), JTextField.class, null);
		try {
			SwingUtilities.invokeAndWait(() -> field.setText(""));
			// Error cases ask for no confirmation, so only the message dialog has to be answered.
			assertEquals("No folder selected", press(dialog, "Sync Out", false));
			SwingUtilities.invokeAndWait(() -> field.setText(sync.getPath() + "/missing"));
			assertEquals("Folder " + sync.getPath() + "/missing not existing", press(dialog, "Sync In", false));

			SwingUtilities.invokeAndWait(() -> field.setText(sync.getPath()));
			assertEquals("Files copied to sync folder", press(dialog, "Sync Out", true));
			assertTrue(new File(sync, "reg.dat").exists());
			assertTrue(press(dialog, "Sync In", true).startsWith("Files imported"));
			assertEquals("bookmarks", new String(Files.readAllBytes(new File(program, "fav.dat").toPath())));
			assertEquals(sync.getPath(), UI.node.get("SyncFolder", ""));
		} finally {
			// Runs even after a failed assertion, so the files written into the shared program
			// folder do not leak into other tests.
			SwingUtilities.invokeAndWait(dialog::dispose);
			new File(program, "fav.dat").delete();
			new File(program, "reg.dat").delete();
		}
	}
}

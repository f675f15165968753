/*
 * Opens the About dialog the way the menu does, checks its label text and closes it with Ok.
 */
package listeners;

import static org.junit.Assert.assertTrue;

import sites.Gui;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class AboutActionTest {

	/** ? > About: the version, the edition of this system and the Website link; Ok closes it. */
	@Test
	public void aboutShowsVersionAndWebsite() throws Exception {
		// The action runs later on the event thread, since the dialog blocks until closed, while
		// the test finds it by title.
		SwingUtilities.invokeLater(() -> new AboutAction().actionPerformed(null));
		JDialog about = Gui.dialog("About");
		StringBuilder text = new StringBuilder();
		for (JLabel l : Gui.all(about, JLabel.class)) text.append(l.getText());
		// The labels hold HTML, so the version is followed by &nbsp; and the link text sits
		// between tag brackets.
		assertTrue(text.toString(), text.indexOf(" " + core.UI.program_version + "&nbsp;") >= 0 && text.indexOf("LINUX Edition") >= 0
				&& text.indexOf(">Website<") >= 0);
		SwingUtilities.invokeAndWait(() -> Gui.find(about, JButton.class, "Ok").doClick());
		Gui.waitFor(() -> !about.isShowing());
	}
}

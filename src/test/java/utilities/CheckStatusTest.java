package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class CheckStatusTest {

	private SitesServer server;

	@After
	public void tearDown() {
		TestSites.stop(server);
	}

	/** Opens "Website status", waits until every row is checked and returns the statuses. */
	private static String statuses() throws Exception {
		new Thread(() -> new CheckStatus().check()).start();
		JDialog d = Gui.dialog("Website status");
		JTable table = Gui.find(d, JTable.class, null);
		Gui.waitFor(() -> {
			for (int r = 0; r < table.getRowCount(); r++)
				if ("CHECKING".equals(table.getValueAt(r, 2))) return null;
			return true;
		});
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < table.getRowCount(); r++)
			s.append(table.getValueAt(r, 0)).append('=').append(table.getValueAt(r, 2)).append(' ');
		// a click below the last row is a mistake the dialog reports
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, table.getRowCount() * table.getRowHeight() + 5, 1, false)));
		assertEquals("error", ((JDialog) SwingUtilities.getWindowAncestor(Gui.message())).getTitle());
		Gui.answer(JOptionPane.OK_OPTION);
		SwingUtilities.invokeAndWait(d::dispose);
		return s.toString();
	}

	/** ? > Check websites status: every site OK while the sites server runs, KO once it is stopped. */
	@Test
	public void everySiteIsOkWhileTheServerRunsAndKoWhenStopped() throws Exception {
		server = TestSites.start();
		String up = statuses();
		assertTrue(up, up.contains("Itasa=OK ") && up.contains("LastFM=OK ") && !up.contains("KO"));
		server.stop();
		String down = statuses();
		assertTrue(down, down.contains("Itasa=KO ") && !down.contains("OK"));
	}
}

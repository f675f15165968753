package listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

public class CheckUpdatesTest {

	private SitesServer server;

	@After
	public void tearDown() {
		System.clearProperty("sites.data");
		TestSites.stop(server);
	}

	/** ? > Check for updates: a newer version on the update page offers the download page, the same one says so. */
	@Test
	public void updatePageVersionIsComparedWithTheProgram() throws Exception {
		server = TestSites.start();
		File data = Files.createTempDirectory("sites-data").toFile();
		System.setProperty("sites.data", data.getPath());

		Files.writeString(new File(data, "app-version.txt").toPath(), "5.6\n");
		new CheckUpdates(true).start();
		assertTrue(Gui.answer(JOptionPane.NO_OPTION).matches("New program version available: \\S+ 5\\.6\\.  Go to download page\\?"));

		Files.writeString(new File(data, "app-version.txt").toPath(), "5.42\n");
		new CheckUpdates(true).start();
		assertEquals("No updates available", Gui.answer(JOptionPane.OK_OPTION));

		// the automatic check at start stays silent when there is nothing new, and so does a dead site
		new CheckUpdates(false).run();
		server.stop();
		Thread dead = new CheckUpdates(true);
		dead.start();
		dead.join(5000);
		assertFalse(dead.isAlive());
		assertNull(Gui.showing());
	}
}

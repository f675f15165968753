/*
 * Runs the video transcoder tab against the ffmpeg program. Each test gets a fresh temporary
 * folder with an output folder in it, program slots 1 to 9 cleared and then slot 1 set to ffmpeg
 * and slot 2 to mencoder, no custom profile table and no transcoding log. Tests make a short
 * sample video with ffmpeg, open the panel on the event thread, add profiles through the profile
 * editor and start transcoding on another thread, answering the message that reports each outcome.
 * The last test connects the downloader to the transcoder: a finished download of a series marked
 * for transcoding must be transcoded and logged.
 */
package series.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.UI;
import series.TVSeriesTab;
import series.torrent.AzureusDownloader;
import sites.SitesServer;
import sites.TestSites;
import sites.Gui;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

public class VideoTranscoderTest {

	private Path dir;

	@Before
	public void setUp() throws Exception {
		// A new folder per test, so output files of one run never make another's names clash.
		dir = Files.createTempDirectory("transcoder");
		new File(UI.programFolder).mkdirs(); // as the program's start makes it
		new File(UI.programFolder + "transcodings_log.html").delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db")) {
			// Dropping the table removes custom profiles, leaving only the built-in ones in the
			// lists.
			c.createStatement().executeUpdate("DROP TABLE IF EXISTS ffmpeg"); // no custom profiles left by other runs
		}
		// Slots 1 to 9 are cleared first so no program set by another run stays.
		for (int i = 1; i <= 9; i++) UI.node.remove("TranscodingProgram" + i);
		UI.node.put("TranscodingProgram1", "/usr/bin/ffmpeg");
		UI.node.put("TranscodingProgram2", "/usr/bin/mencoder");
		UI.node.put("outputPathFFMPEG", dir.resolve("out").toString());
		dir.resolve("out").toFile().mkdir();
	}

	/** A one-second test video made by ffmpeg itself. */
	private String video(String name) throws Exception {
		File f = dir.resolve(name).toFile();
		// One second of test pattern at 64x48 and 5 frames a second with a sine tone, written in
		// the container the name's extension picks.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=5",
				"-f", "lavfi", "-i", "sine=duration=1", f.getPath()).redirectErrorStream(true).start();
		// Reading the merged output to its end keeps the process from blocking on a full pipe
		// before waitFor.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return f.getPath();
	}

	private VideoTranscoder panel() throws Exception {
		VideoTranscoder vt = new VideoTranscoder();
		// The panel is built and shown on the event thread and is selected in the main tabbed
		// pane.
		SwingUtilities.invokeAndWait(vt::showVideoTranscoderPanel);
		return vt;
	}

	/** "Add new profile": fills the Profile editor and presses Add profile. */
	private static JDialog addProfile(VideoTranscoder vt, String name, String command, String extension) throws Exception {
		// The editor is opened with invokeLater so this thread can find it by title and fill its
		// fields.
		SwingUtilities.invokeLater(() -> new ProfilePanel("", vt));
		JDialog editor = Gui.dialog("Profile editor");
		SwingUtilities.invokeAndWait(() -> {
			Gui.all(editor, JTextField.class).get(0).setText(name);
			Gui.find(editor, JTextArea.class, null).setText(command);
			Gui.all(editor, JTextField.class).get(1).setText(extension);
		});
		// Clicked later on the event thread so a message raised by Add profile can be answered by
		// the caller.
		SwingUtilities.invokeLater(() -> Gui.find(editor, JButton.class, "Add profile").doClick());
		return editor;
	}

	/** Runs "Start transcoding" and answers the final message; returns its text. */
	private static String start(VideoTranscoder vt, String input) throws Exception {
		// encodeVideo ends with a message dialog, so it runs on its own thread while this one
		// answers the dialog and returns its text.
		new Thread(() -> vt.encodeVideo(input, true)).start();
		return Gui.answer(JOptionPane.OK_OPTION);
	}

	/** Video Transcoder: the tab opens with /usr/bin programs, a built-in profile transcodes, manually and automatically. */
	@Test
	public void startTranscodingWritesTheOutputFile() throws Exception {
		String input = video("show.mp4");
		VideoTranscoder vt = panel();
		assertEquals("Video Transcoder", UI.tabbedPane.getToolTipTextAt(UI.tabbedPane.getSelectedIndex()));
		// The first program choice comes from the slot 1 preference.
		assertEquals("ffmpeg", vt.pbox.getItemAt(0));
		SwingUtilities.invokeAndWait(() -> vt.profiles2.setSelectedItem("XVID [ffmpeg]"));
		// Choosing a profile in the second list stores it at once under FFMPEGprofile2.
		assertEquals("XVID [ffmpeg]", UI.node.get("FFMPEGprofile2", ""));

		assertEquals("Video trancoding successfully completed!", start(vt, input));
		assertTrue(dir.resolve("out/show.avi").toFile().length() > 0);

		// automatic transcoding (after a download): the output exists already, the log tells the result
		vt.encodeVideo(input, false);
		// With show.avi already there, the automatic run writes show_transcoded.avi instead of
		// replacing it.
		assertTrue(dir.resolve("out/show_transcoded.avi").toFile().length() > 0);
		String log = FileUtils.readFileToString(new File(UI.programFolder + "transcodings_log.html"), "UTF-8");
		assertTrue(log, log.contains(input + "</b>: Transcoding completed"));
	}

	/** A custom profile whose program fails, and a profile preference that matches no profile, both report failure. */
	@Test
	public void failuresAreReported() throws Exception {
		String input = video("bad.avi");
		VideoTranscoder vt = panel();
		// A stored profile name that matches no profile makes the run fail.
		UI.node.put("FFMPEGprofile1", "Removed profile [ffmpeg]");
		assertEquals("Video transcoding failed", start(vt, input));

		JDialog editor = addProfile(vt, "", "-i {inputFile} -no-such-option {outputFile}", "mkv");
		// An empty profile name is refused with a message and the editor stays open for the retry
		// below.
		assertEquals("Profile name not set!", Gui.answer(JOptionPane.OK_OPTION));
		SwingUtilities.invokeAndWait(() -> {
			Gui.all(editor, JTextField.class).get(0).setText("Broken");
			// Clicked inside invokeAndWait because a named, new profile raises no message.
			Gui.find(editor, JButton.class, "Add profile").doClick();
		});
		SwingUtilities.invokeAndWait(() -> vt.profiles1.setSelectedItem("Broken [ffmpeg]"));
		assertEquals("Broken [ffmpeg]", UI.node.get("FFMPEGprofile1", ""));
		assertEquals("Video transcoding failed", start(vt, input));
		// The program's own output, naming the bad option, is shown in the output area.
		assertTrue(vt.outputArea.getText().contains("no-such-option"));
		assertTrue(!dir.resolve("out/bad.mkv").toFile().exists());
	}

	/** A profile whose program is not set cannot run its line: the run fails. */
	@Test
	public void aLineThatCannotRunFails() throws Exception {
		UI.node.remove("TranscodingProgram2"); // mencoder is not set
		String input = video("nosub.avi");
		VideoTranscoder vt = panel();
		UI.node.put("FFMPEGprofile1", "MP4 with SUB [mencoder]");
		// The mencoder profile cannot run without its program, which is reported first; the
		// failure message follows.
		assertEquals("Cannot run command; transcoding program not defined", start(vt, input));
		assertEquals("Video transcoding failed", Gui.answer(JOptionPane.OK_OPTION));
	}

	/** Cancelling the output folder chooser keeps the output folder. */
	@Test
	public void cancelledOutputChooserKeepsTheFolder() throws Exception {
		panel();
		String folder = dir.resolve("out").toString();
		JButton select = null;
		// Several Select buttons exist; the one for the output folder is the one sharing its
		// parent with the Output path label.
		for (JButton b : Gui.all((Container) UI.tabbedPane.getSelectedComponent(), JButton.class)) {
			JLabel label = Gui.find(b.getParent(), JLabel.class, null);
			if ("Select".equals(b.getText()) && label != null && "Output path: ".equals(label.getText())) select = b;
		}
		JButton output = select;
		AtomicBoolean clicked = new AtomicBoolean();
		// The click runs on the event thread while the chooser is open; clicked turns true only
		// once doClick returns.
		SwingUtilities.invokeLater(() -> {
			output.doClick();
			clicked.set(true);
		});
		JFileChooser fc = Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && Gui.find(w, JFileChooser.class, null) != null) return Gui.find(w, JFileChooser.class, null);
			return null;
		});
		SwingUtilities.invokeAndWait(fc::cancelSelection);
		// Waits until the button's action has finished before reading the preference.
		Gui.waitFor(clicked::get);
		assertEquals(folder, UI.node.get("outputPathFFMPEG", ""));
	}

	/** Adding a profile under a name already taken says that it was not saved, and keeps the editor open. */
	@Test
	public void profileThatCannotBeSavedIsReported() throws Exception {
		VideoTranscoder vt = panel();
		addProfile(vt, "Mine", "-i {inputFile} {outputFile}", "mkv");
		Gui.waitFor(() -> ((DefaultComboBoxModel<String>) vt.profiles1.getModel()).getIndexOf("Mine [ffmpeg]") >= 0);
		// A second profile with the same name cannot be saved; the message starts with a fixed
		// text and the editor stays open.
		JDialog editor = addProfile(vt, "Mine", "-i {inputFile} -an {outputFile}", "mkv");
		String message = Gui.answer(JOptionPane.OK_OPTION);
		assertTrue(message, message.startsWith("Profile could not be saved: "));
		assertTrue(editor.isShowing());
		SwingUtilities.invokeAndWait(editor::dispose);
	}

	/** A line without {tempOutputFile} hands no file on: the next line's {tempInputFile} never names the program. */
	@Test
	public void programIsNotTakenAsTempInput() throws Exception {
		File program = dir.resolve("ffmpeg").toFile();
		// A copy of ffmpeg in the temporary folder is used as the program, so the check below can
		// tell whether the run touched it.
		FileUtils.copyFile(new File("/usr/bin/ffmpeg"), program);
		program.setExecutable(true);
		UI.node.put("TranscodingProgram1", program.getPath());
		String input = video("two.mkv");
		VideoTranscoder vt = panel();
		// The first line writes no temp output, so the second line's temp input must not resolve
		// to the program path.
		addProfile(vt, "Two steps", "-i {inputFile} -f null -\n-i {tempInputFile} -y {outputFile}", ".mkv");
		Gui.waitFor(() -> ((DefaultComboBoxModel<String>) vt.profiles3.getModel()).getIndexOf("Two steps [ffmpeg]") >= 0);
		SwingUtilities.invokeAndWait(() -> vt.profiles3.setSelectedItem("Two steps [ffmpeg]"));
		Thread run = new Thread(() -> vt.encodeVideo(input, true));
		run.start();
		// Any dialog the run shows is answered until the worker thread ends.
		while (run.isAlive()) {
			if (Gui.showing() != null) Gui.answer(JOptionPane.OK_OPTION);
			Thread.sleep(50);
		}
		// The program file must still exist after both lines ran.
		assertTrue(program.exists());
	}

	/** Automatic transcoding: a finished download of a series that asks for transcoding is transcoded and logged. */
	@Test
	public void finishedDownloadOfASeriesThatAsksIsTranscoded() throws Exception {
		// Needed for the episode titles the finished file is renamed with.
		SitesServer server = TestSites.start(); // the episode titles the finished file is renamed with
		try (Connection c = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db")) {
			c.createStatement().execute(TVSeriesTab.tableCreation);
			c.createStatement().execute("DELETE FROM TVSerial WHERE name = 'Dusk Patrol'");
			// transcode = 1 marks the series for automatic transcoding.
			c.createStatement().execute("INSERT INTO TVSerial(name, urlid, alias, transcode) VALUES('Dusk Patrol', '31001', 'Dusk Patrol', 1)");
		}
		// Only series marked for transcoding are transcoded, using the third profile list's
		// choice.
		UI.node.put("transcodeVideo", "Transcode selected TVSeries only");
		UI.node.put("FFMPEGprofile3", "Small MKV [ffmpeg]");
		try {
			VideoTranscoder vt = panel();
			addProfile(vt, "Small MKV", "-i {inputFile} -vf scale=32:24 {outputFile}", "mkv");
			String name = "Dusk.Patrol.S01E02.HDTV.x264.mkv";
			File video = new File(video(name));
			File torrent = dir.resolve("episode.torrent").toFile();
			// A single-file torrent written by hand: the file's length, its name prefixed by its
			// length, and the piece length.
			FileUtils.writeStringToFile(torrent, "d4:infod6:lengthi" + video.length() + "e4:name" + name.length() + ":" + name
					+ "12:piece lengthi16384eee", "ISO-8859-1");
			File save = dir.resolve("Dusk Patrol").toFile();
			save.mkdir(); // the series' folder
			AzureusDownloader downloader = AzureusDownloader.getInstance();
			// The first call starts the core, as the downloader button does.
			SwingUtilities.invokeAndWait(() -> downloader.downloadTorrent(null, null, 2, "")); // the core starts
			SwingUtilities.invokeAndWait(() -> downloader.downloadTorrent(torrent.getPath(), save.getPath(), 3, "Dusk Patrol"));
			// Putting the complete video into the temp folder finishes the download, which renames
			// it and hands it to the transcoder.
			FileUtils.moveFileToDirectory(video, new File(save, "temp"), false); // the download completes
			File log = new File(UI.programFolder + "transcodings_log.html");
			Gui.waitFor(() -> log.exists() && FileUtils.readFileToString(log, "UTF-8").contains("</b>: Transcoding completed"));
			// Exactly one file in the output folder: the transcoded episode.
			assertEquals(1, dir.resolve("out").toFile().list().length);
		} finally {
			// Removed in all cases so later tests do not transcode finished downloads.
			UI.node.remove("transcodeVideo");
			TestSites.stop(server);
		}
	}
}

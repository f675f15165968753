package series.transcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.UI;
import sites.Gui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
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
		dir = Files.createTempDirectory("transcoder");
		new File(UI.programFolder).mkdirs(); // as the program's start makes it
		for (int i = 1; i <= 9; i++) UI.node.remove("TranscodingProgram" + i);
		UI.node.put("TranscodingProgram1", "/usr/bin/ffmpeg");
		UI.node.put("TranscodingProgram2", "/usr/bin/mencoder");
		UI.node.put("outputPathFFMPEG", dir.resolve("out").toString());
		dir.resolve("out").toFile().mkdir();
	}

	/** A one-second test video made by ffmpeg itself. */
	private String video(String name) throws Exception {
		File f = dir.resolve(name).toFile();
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=5",
				"-f", "lavfi", "-i", "sine=duration=1", f.getPath()).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return f.getPath();
	}

	private VideoTranscoder panel() throws Exception {
		VideoTranscoder vt = new VideoTranscoder();
		SwingUtilities.invokeAndWait(vt::showVideoTranscoderPanel);
		return vt;
	}

	/** Runs "Start transcoding" and answers the final message; returns its text. */
	private static String start(VideoTranscoder vt, String input) throws Exception {
		new Thread(() -> vt.encodeVideo(input, true)).start();
		return Gui.answer(JOptionPane.OK_OPTION);
	}

	/** Video Transcoder: the tab opens with /usr/bin programs, a built-in profile transcodes, manually and automatically. */
	@Test
	public void startTranscodingWritesTheOutputFile() throws Exception {
		String input = video("show.mp4");
		VideoTranscoder vt = panel();
		assertEquals("Video Transcoder", UI.tabbedPane.getToolTipTextAt(UI.tabbedPane.getSelectedIndex()));
		assertEquals("ffmpeg", vt.pbox.getItemAt(0));
		SwingUtilities.invokeAndWait(() -> vt.profiles2.setSelectedItem("XVID [ffmpeg]"));
		assertEquals("XVID [ffmpeg]", UI.node.get("FFMPEGprofile2", ""));

		assertEquals("Video trancoding successfully completed!", start(vt, input));
		assertTrue(dir.resolve("out/show.avi").toFile().length() > 0);

		// automatic transcoding (after a download): the output exists already, the log tells the result
		vt.encodeVideo(input, false);
		assertTrue(dir.resolve("out/show_transcoded.avi").toFile().length() > 0);
		String log = FileUtils.readFileToString(new File(UI.programFolder + "transcodings_log.html"), "UTF-8");
		assertTrue(log, log.contains(input + "</b>: Transcoding completed"));
	}

	/** A custom profile whose program fails, and a profile preference that matches no profile, both report failure. */
	@Test
	public void failuresAreReported() throws Exception {
		String input = video("bad.avi");
		VideoTranscoder vt = panel();
		UI.node.put("FFMPEGprofile1", "Removed profile [ffmpeg]");
		assertEquals("Video transcoding failed", start(vt, input));

		// Add new profile, first without a name
		SwingUtilities.invokeLater(() -> new ProfilePanel("", vt));
		JDialog editor = Gui.dialog("Profile editor");
		SwingUtilities.invokeAndWait(() -> {
			Gui.find(editor, JTextArea.class, null).setText("-i {inputFile} -no-such-option {outputFile}");
			Gui.all(editor, JTextField.class).get(1).setText("mkv");
		});
		SwingUtilities.invokeLater(() -> Gui.find(editor, JButton.class, "Add profile").doClick());
		assertEquals("Profile name not set!", Gui.answer(JOptionPane.OK_OPTION));
		SwingUtilities.invokeAndWait(() -> {
			Gui.find(editor, JTextField.class, null).setText("Broken");
			Gui.find(editor, JButton.class, "Add profile").doClick();
		});
		SwingUtilities.invokeAndWait(() -> vt.profiles1.setSelectedItem("Broken [ffmpeg]"));
		assertEquals("Broken [ffmpeg]", UI.node.get("FFMPEGprofile1", ""));
		assertEquals("Video transcoding failed", start(vt, input));
		assertTrue(vt.outputArea.getText().contains("no-such-option"));
		assertTrue(!dir.resolve("out/bad.mkv").toFile().exists());
	}
}

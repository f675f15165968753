/*
 * Drives the recommend-to-a-friend mail dialog end to end against a GreenMail SMTP server on the
 * loopback address. setUp starts the server with one account, clears every saved mail preference
 * and puts the logo in the program folder; tearDown stops the server. recommend opens the dialog
 * from its own thread so the test thread can find and drive it while postMail runs. send clicks
 * "Send mail" and confirms the message pane that follows, returning its text. The tests check the
 * errors for missing settings and recipients, the messages received, and that a changed host
 * reaches the next send.
 */
package series.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.UI;
import sites.Gui;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class MailSenderTest {

	/**
	 * The tests set only a host, so the server listens on the standard SMTP port.
	 */
	private final GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@Before
	public void setUp() throws Exception {
		smtp.start();
		// These credentials match what the test later types into the settings dialog or puts in
		// the preferences.
		smtp.setUser("me@example.org", "me", "secret"); // the mail account the e-mail settings name
		// Clearing the five mail keys starts each test with no settings, which the first test
		// needs to get the missing-parameters error.
		for (String key : new String[] { "address", "host", "username", "password", "name" })
			UI.node.remove("mail." + key);
		new File(UI.programFolder).mkdirs(); // the program's start puts its logo there
		try (InputStream logo = getClass().getResourceAsStream("/images/logo.png")) {
			// REPLACE_EXISTING lets each setUp copy again over the file left by an earlier test.
			Files.copy(logo, new File(UI.programFolder + "logo.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@After
	public void tearDown() {
		smtp.stop();
	}

	/** Opens Recommend to a friend for Doctor Who, as the series page does. */
	private static JDialog recommend() throws Exception {
		String image = new File(UI.programFolder + "logo.png").toURI().toString();
		new Thread(() -> {
			try {
				// Any exception here ends only this thread; the test then fails when Gui.dialog
				// gives up after 400 polls of 50 ms, about 20 s.
				new MailSender().postMail("Doctor Who", image, "A traveller in time and space.");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		return Gui.dialog("Recommend to a friend");
	}

	/** Presses "Send mail" and answers the message that follows; returns its text. */
	private static String send(JDialog d) throws Exception {
		// invokeLater, not invokeAndWait: the click opens a modal pane, so doClick returns only
		// once that pane closes, which needs the answer given on the next line.
		SwingUtilities.invokeLater(() -> Gui.find(d, JButton.class, "Send mail").doClick());
		return Gui.answer(JOptionPane.OK_OPTION);
	}

	/** Recommend to a friend: asks for the e-mail settings, needs recipients, then the mail reaches every recipient. */
	@Test
	public void recommendationReachesTheRecipients() throws Exception {
		JDialog d = recommend();

		assertEquals("Error while sending mail: Some parameters are missing. Check e-mail settings", send(d));
		JDialog settings = Gui.dialog("Email Settings");
		SwingUtilities.invokeAndWait(() -> {
			// This relies on the dialog's text fields coming, depth-first, in the order address,
			// host, username, password, name.
			List<JTextField> f = Gui.all(settings, JTextField.class);
			f.get(0).setText("me@example.org");
			f.get(1).setText("127.0.0.1");
			f.get(2).setText("me");
			f.get(3).setText("secret");
			f.get(4).setText("Anna");
			// Saving in the same event-thread task makes sure the fields are filled first; the
			// check below proves Save wrote the host to the preferences.
			Gui.find(settings, JButton.class, "Save").doClick();
		});
		assertEquals("127.0.0.1", UI.node.get("mail.host", ""));

		assertEquals("Error while sending mail: There are no e-mail recipients", send(d));
		// The recipients field is the dialog's first text field; the two addresses split on ";"
		// must give two recipients, which the wait for two messages below confirms.
		SwingUtilities.invokeAndWait(() -> Gui.all(d, JTextField.class).get(0).setText("friend@example.org; other@example.org"));
		assertEquals("Mail successfully sent!", send(d));
		Gui.waitFor(() -> !d.isShowing());

		// Waits up to 5000 ms for two messages, one per recipient.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("I recommends you Doctor Who", mail.getSubject());
		assertEquals("me@example.org", mail.getFrom()[0].toString());
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		// The HTML text comes first and the inline image second.
		assertEquals(3, parts.getCount());
		String html = GreenMailUtil.getBody(parts.getBodyPart(0));
		assertTrue(html, html.contains("Doctor Who") && html.contains("A traveller in time and space."));
		// The pattern adds angle brackets only when the header lacks a leading "<", so both
		// "the-img-1" and "<the-img-1>" compare equal to "<the-img-1>".
		assertEquals("<the-img-1>", parts.getBodyPart(1).getHeader("Content-ID")[0].replaceAll("^([^<].*)$", "<$1>"));
	}

	/** A mail sent after the e-mail settings changed goes to the server now set. */
	@Test
	public void changedSettingsApplyToTheNextMail() throws Exception {
		UI.node.put("mail.address", "me@example.org");
		// Names under the reserved .invalid domain never resolve, so the first send must fail with
		// this host in its error.
		UI.node.put("mail.host", "mail.example.invalid"); // a mistyped server
		UI.node.put("mail.username", "me");
		UI.node.put("mail.password", "secret");
		JDialog d = recommend();
		SwingUtilities.invokeAndWait(() -> Gui.all(d, JTextField.class).get(0).setText("friend@example.org"));
		String error = send(d);
		assertTrue(error, error.startsWith("Error while sending mail: ") && error.contains("mail.example.invalid"));

		// Only the preference changes while the dialog stays open, so the next send must read the
		// settings again.
		UI.node.put("mail.host", "127.0.0.1");
		assertEquals("Mail successfully sent!", send(d));
		Gui.waitFor(() -> !d.isShowing());
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
	}
}

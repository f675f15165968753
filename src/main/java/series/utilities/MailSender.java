/*
 * Shows a modal dialog for sending a recommendation by e-mail: the user enters recipients, a
 * message and a subject, sees an HTML preview in an embedded browser, and sends the mail over
 * SMTP. A key listener on the message box rebuilds two HTML bodies on each key release, one for
 * the mail whose images point at cid parts, and one for the preview that loads the image from its
 * URL. The mail body is kept in the htmlContent field so the Send button's handler reads the
 * latest version. Mail settings come from UI.node, and a missing setting opens the mail
 * configuration.
 */
package series.utilities;

import TorlaLia.ModWebBrowser;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import listeners.MailConfig;

public class MailSender {

    /**
     * Holds the last mail HTML built by the message box's key listener; it is empty until that
     * listener first runs, which postMail forces before showing the dialog.
     */
    String htmlContent = "";

    public void postMail(final String context, final String image,
            final String description) throws Exception {
        final JDialog jd = new JDialog();

        final JTextField toBox = new JTextField();
        toBox.setPreferredSize(new Dimension(400, 25));
        final JTextArea msgBox = new JTextArea();
        msgBox.setPreferredSize(new Dimension(500, 75));
        final JTextField subjBox = new JTextField();
        subjBox.setPreferredSize(new Dimension(400, 25));

        jd.setSize(820, 600);
        jd.setLocation((UI.WIDTH - 820) / 2, (UI.HEIGHT - 600) / 2); // center

        jd.setIconImage(Toolkit.getDefaultToolkit()
                .getImage(getClass().getResource("/images/email.png")));

        jd.setResizable(false);
        jd.setTitle("Recommend to a friend");
        // Being modal, the dialog makes setVisible(true) at the end block, so postMail returns
        // only after the dialog is hidden or closed.
        jd.setModal(true);

        final ModWebBrowser webBrowser = new ModWebBrowser(1);
        webBrowser.setMenuBarVisible(false);
        webBrowser.setLocationBarVisible(false);
        webBrowser.setButtonBarVisible(false);
        webBrowser.setStatusBarVisible(false);

        JPanel to = new JPanel();
        to.add(new JLabel("TO: "));
        to.add(toBox);

        JPanel msg = new JPanel();
        msg.add(new JLabel("Message: "));
        msg.add(msgBox);

        String name = UI.node.get("mail.name", "");
        if (name.length() == 0)
            name = "I";
        subjBox.setText(name + " recommends you " + context);

        JPanel sbjBox = new JPanel();
        sbjBox.add(new JLabel("Subject: "));
        sbjBox.add(subjBox);

        JPanel okPanel = new JPanel();

        Box hbox = Box.createVerticalBox();
        hbox.add(to);
        hbox.add(msg);
        hbox.add(sbjBox);

        // Computed once per dialog and embedded in both HTML bodies.
        final String encoded = SeriesUtilities.getMagicCode(context);

        msgBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // The cid names the-img-1 and the-img-2 must match the Content-ID headers set on
                // the image parts at send time, or the mail client cannot place the images.
                htmlContent = "<html><body>"
                        + "<p>"
                        + msgBox.getText().replaceAll("\\n", "<br/>")
                        + "</p>"
                        + "<center><h2>"
                        + context
                        + "</h2></center>"
                        + "<center>MAGIC CODE: <font size=\"2\"><b>"
                        + encoded
                        + "</b></font><br/><font size=\"1\">* You can use magic code to add the series on FeedTurtle TVSeries Manager.</font></center><br/>"
                        + "<center><img src=\"cid:the-img-1\"/></center><br/>"
                        + " <br/>"
                        + "<i>"
                        + description
                        + "</i><br/>"
                        + "<br/>"
                        + "<center><a href = \"http://www.project.example/\">message sent with FeedTurtle TVSeries Manager&nbsp;&nbsp;</a><img src=\"cid:the-img-2\"/>"
                        + "</center>" + "</body></html>";

                // The preview points at the image URL directly, as cid names only resolve inside
                // the mail, and leaves out the footer link and logo.
                final String htmlContent2 = "<html><body>"
                        + "<p>"
                        + msgBox.getText().replaceAll("\\n", "<br/>")
                        + "</p>"
                        + "<center><h2>"
                        + context
                        + "</h2></center>"
                        + "<center>MAGIC CODE: <font size=\"2\"><b>"
                        + encoded
                        + "</b></font><br/><font size=\"1\">* You can use magic code to add the series on FeedTurtle TVSeries Manager.</font><br/></center><br/><center><img src=\""
                        + image
                        + "\"/></center><br/>"
                        + " <br/>"
                        + "<i>" + description + "</i><br/>" + "<br/>"
                        + "</body></html>";

                // The browser content is replaced later on the event thread, not inside the key
                // handler itself.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        webBrowser.setHTMLContent(htmlContent2);
                    }
                });

            }
        });

        JButton ok = new JButton("Send mail");
        ok.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    jd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    Properties props = new Properties();
                    String host = UI.node.get("mail.host", "");
                    final String username = UI.node.get("mail.username", "");
                    // Settings are read on each click, so changes made through the configuration
                    // dialog take effect on the next attempt.
                    final String password = UI.node.get("mail.password", "");
                    String address = UI.node.get("mail.address", "");

                    // The exception text here is matched by prefix in the catch below to open the
                    // mail settings, so the two must stay in step.
                    if (address.equals("") || host.equals("")
                            || username.equals("") || password.equals(""))
                        throw new Exception(
                                "Some parameters are missing. Check e-mail settings");

                    props.setProperty("mail.transport.protocol", "smtp");
                    props.setProperty("mail.host", host);
                    props.setProperty("mail.user", username);
                    props.setProperty("mail.password", password);
                    props.setProperty("mail.smtp.auth", "true");

                    // The Authenticator supplies the stored credentials when the SMTP transport
                    // asks for them, since mail.smtp.auth is true.
                    Session session = Session.getInstance(props, new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password);
                        }
                    });
                    Message msg = new MimeMessage(session);

                    InternetAddress addressFrom = new InternetAddress(address);
                    msg.setFrom(addressFrom);

                    String destinatari = toBox.getText();
                    // Recipients are split on semicolons and each is trimmed; StringTokenizer
                    // skips empty pieces, so "a;;b" gives two entries and an empty field gives
                    // none, which the check below rejects.
                    StringTokenizer tok = new StringTokenizer(destinatari, ";");
                    int i = 0;
                    InternetAddress[] addressTo = new InternetAddress[tok
                            .countTokens()];

                    if (addressTo.length == 0)
                        throw new Exception("There are no e-mail recipients");

                    while (tok.hasMoreTokens()) {
                        addressTo[i] = new InternetAddress(tok.nextToken()
                                .trim());
                        i++;
                    }

                    msg.setRecipients(Message.RecipientType.TO, addressTo);
                    msg.setSubject(subjBox.getText());

                    // A "related" multipart lets the HTML part refer to the later image parts by
                    // their Content-ID.
                    Multipart multipart = new MimeMultipart("related");

                    // first part (the html)
                    BodyPart htmlPart = new MimeBodyPart();
                    htmlPart.setContent(htmlContent, "text/html");
                    multipart.addBodyPart(htmlPart);

                    BodyPart imgPart = null;

                    // A failure while building the series image part, such as a malformed URL,
                    // only leaves that part out; the mail is still sent, with its cid reference
                    // unresolved.
                    boolean img_ok_1 = true;

                    try {
                        // second part (the image)
                        imgPart = new MimeBodyPart();

                        DataSource ds = new URLDataSource(new URL(image));

                        imgPart.setDataHandler(new DataHandler(ds));
                        imgPart.setHeader("Content-ID", "the-img-1");
                    } catch (Exception e) {
                        img_ok_1 = false;
                    }

                    // add it
                    if (img_ok_1)
                        multipart.addBodyPart(imgPart);

                    BodyPart imgPart2 = null;

                    boolean img_ok = true;
                    try {
                        // third part (the logo)
                        imgPart2 = new MimeBodyPart();
                        // The logo is read from logo.png in the program folder; if building this
                        // part fails, it is left out the same way.
                        DataSource ds2 = new FileDataSource(UI.programFolder
                                + "logo.png");
                        imgPart2.setDataHandler(new DataHandler(ds2));
                        imgPart2.setHeader("Content-ID", "the-img-2");
                    } catch (Exception e) {
                        img_ok = false;
                    }

                    // add it
                    if (img_ok)
                        multipart.addBodyPart(imgPart2);

                    // put everything together
                    msg.setContent(multipart);

                    Transport.send(msg);
                    JOptionPane.showMessageDialog(null,
                            "Mail successfully sent!");
                    // Hiding the modal dialog lets postMail return.
                    jd.setVisible(false);

                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null,
                            "Error while sending mail: " + e.getMessage(),
                            "error", JOptionPane.ERROR_MESSAGE);

                    // Opens the mail settings only for the missing-parameters error raised above.
                    if (e.getMessage().startsWith("Some parameters are missing")) {
                        MailConfig mc = new MailConfig();
                        mc.actionPerformed(null);
                    }
                } finally {
                    // Runs on success and failure alike, so the wait cursor is always reset after
                    // a send attempt.
                    jd.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

            }
        });
        okPanel.add(ok);

        okPanel.setPreferredSize(new Dimension(800, 40));
        okPanel.setMaximumSize(new Dimension(800, 40));
        okPanel.setMinimumSize(new Dimension(800, 40));

        Box vbox = Box.createVerticalBox();
        vbox.add(Box.createVerticalStrut(20));
        vbox.add(hbox);
        vbox.add(Box.createVerticalStrut(20));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(vbox, BorderLayout.NORTH);
        mainPanel.add(webBrowser, BorderLayout.CENTER);
        mainPanel.add(okPanel, BorderLayout.SOUTH);

        jd.add(mainPanel);

        // Calls the message box's listener by hand with a null event, which it does not read, so
        // htmlContent and the preview are built before the dialog shows; this relies on that
        // listener being first in the array.
        msgBox.getKeyListeners()[0].keyReleased(null);

        jd.setVisible(true);
    }
}

/*
 * Sets a proxy through the Proxy server dialog and checks that plain http, https and the series
 * WebClient all reach the sites server acting as that proxy, that an unknown host gets 502 from
 * it, and that nothing answers once it stops.
 */
package listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import core.UI;
import series.TVSeriesTab;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.gargoylesoftware.htmlunit.html.HtmlPage;

public class ProxyOptionsTest {

	private SitesServer server;

	@After
	public void tearDown() {
		TestSites.stop(server);
	}

	private static String read(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Rss > Proxy server: the saved proxy carries the program's http and https connections and its WebClient. */
	@Test
	public void savedProxyIsUsedByEveryConnection() throws Exception {
		server = SitesServer.start(0);
		// https also goes to the sites server, so its trust store and password become the JVM's.
		System.setProperty("javax.net.ssl.trustStore", SitesServer.trustStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// UseProxy starts off so one click on the checkbox turns it on.
		UI.node.putBoolean("UseProxy", false);
		SwingUtilities.invokeLater(() -> new ProxyOptions().actionPerformed(null));
		JDialog d = Gui.dialog("Proxy server ");
		SwingUtilities.invokeAndWait(() -> {
			Gui.find(d, JCheckBox.class, null).doClick();
			// The port field is the fourth component of the address field's parent.
			JTextField ip = Gui.find(d, JTextField.class, null);
			ip.setText("127.0.0.1");
			((JTextField) ip.getParent().getComponent(3)).setText(String.valueOf(server.port()));
			Gui.find(d, JButton.class, "OK").doClick();
		});
		assertEquals(String.valueOf(server.port()), UI.node.get("ProxyPort", ""));

		assertTrue(read("http://app-site.example/").contains("<div id=\"version\">"));
		assertTrue(read("https://www.google.com/search?q=turtle+soup").contains("q=turtle+soup"));
		HtmlPage page = TVSeriesTab.webClient.getPage("http://en.wikipedia.org/wiki/Turtle");
		assertTrue(page.asText().contains("/wiki/Turtle"));

		HttpURLConnection unknown = (HttpURLConnection) new URL("http://unknown.example/").openConnection();
		assertEquals(502, unknown.getResponseCode());

		// Once the proxy stops, a read through it must fail with an IOException.
		server.stop();
		try {
			read("http://app-site.example/");
			fail("the stopped proxy still answered");
		} catch (IOException expected) {
		}
	}
}

/*
 * Drives ModWebBrowser through its buttons, found by tooltip, against the test sites server, whose
 * pages answer with the address asked for. Every action runs on the event thread through onEdt.
 * Results are read by polling the editor pane's text in waitForPage, because a page loads after
 * the click returns.
 */
package TorlaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import core.UI;
import sites.Gui;
import sites.SitesServer;
import sites.TestSites;

/** The browser of the Browser tab and of the feed views, its pages read through the sites server. */
public class ModWebBrowserTest {
	static SitesServer server;

	@BeforeClass
	public static void start() {
		// Started once for the class and stopped after its last test.
		server = TestSites.start();
	}

	@AfterClass
	public static void stop() {
		TestSites.stop(server);
	}

	@Test
	public void homePageGoogleSearchBackAndABadAddress() throws Exception {
		UI.node.put("Homepage", "http://www.google.com/");
		ModWebBrowser browser = onEdt(() -> new ModWebBrowser(1));
		click(browser, "Home page");
		waitForText(browser, "You asked for http://www.google.com/");
		assertEquals("www.google.com", onEdt(browser::getPageTitle));

		onEdt(() -> { field(browser).setText("rss reader"); return null; });
		click(browser, "Search with Google");
		// The space in the query becomes + in the address.
		waitForText(browser, "You asked for http://www.google.com/search?q=rss+reader");
		assertEquals("http://www.google.com/search?q=rss+reader", onEdt(browser::getResourceLocation));

		click(browser, "Back");
		// This uses endsWith, not contains: the search page's text begins with the home page's
		// sentence, so contains would pass before going back.
		waitForPage(browser, page -> page.endsWith("You asked for http://www.google.com/"));

		onEdt(() -> { field(browser).setText("no.such.host/page"); field(browser).postActionEvent(); return null; });
		waitForText(browser, "The page http://no.such.host/page cannot be opened");
	}

	@Test
	public void feedButtonsOnlyInFeedViewsAndBackToTheFeed() throws Exception {
		// The decorator fills the bar during super(): plain browsing then takes the feed buttons out.
		ModWebBrowser plain = onEdt(() -> new ModWebBrowser(1));
		assertNull(button(plain, "Reload feed"));
		assertNull(button(plain, "Show feed code"));
		assertNull(button(plain, "Store news"));
		assertNotNull(button(plain, "Add to bookmarks bar"));

		ModWebBrowser feed = onEdt(() -> new ModWebBrowser(2));
		AbstractButton back = button(feed, "Back to the feed");
		// The back button is the first component of its bar.
		assertEquals(back, back.getParent().getComponent(0));
		assertNotNull(button(feed, "Reload feed"));
		feed.setTesto(new StringBuilder("<html><body>News of the feed</body></html>"));
		onEdt(() -> feed.setHTMLContent("<html><body>An article</body></html>"));
		waitForText(feed, "An article");
		click(feed, "Back to the feed");
		waitForText(feed, "News of the feed");
	}

	/**
	 * Runs c on the event thread and waits for it. The one-slot arrays carry the result or the
	 * exception out of the lambda, and the exception is thrown again here on the test thread.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		Exception[] e = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception ex) {
				e[0] = ex;
			}
		});
		if (e[0] != null)
			throw e[0];
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	static AbstractButton button(Container c, String tip) {
		return Gui.find(c, AbstractButton.class, tip);
	}

	static JTextField field(Container c) {
		return Gui.find(c, JTextField.class, null);
	}

	static void click(Container c, String tip) throws Exception {
		onEdt(() -> { button(c, tip).doClick(); return null; });
	}

	static void waitForText(Container c, String text) throws Exception {
		waitForPage(c, page -> page.contains(text));
	}

	/** Waits for the text the page shows to pass the test. */
	static void waitForPage(Container c, Predicate<String> test) throws Exception {
		String page = "";
		// Up to 100 reads 100 ms apart, about ten seconds in all. The first test is made on the
		// empty string, and whitespace is collapsed so that texts match across the HTML's line
		// breaks.
		for (int i = 0; i < 100 && !test.test(page); i++) {
			Thread.sleep(100);
			page = onEdt(() -> {
				Document d = Gui.find(c, JEditorPane.class, null).getDocument();
				return d.getText(0, d.getLength()).replaceAll("\\s+", " ").trim();
			});
		}
		// The last text read becomes the failure message.
		assertTrue(page, test.test(page));
	}
}

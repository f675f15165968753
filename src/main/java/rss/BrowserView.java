/*
 * Loads one feed on a background thread and shows it in a tab of UI.tabbedPane, keeping the tab
 * bar's loading indicator on while it works. In normal mode FeedReader reads the feed and
 * RSSLayout turns it into HTML. The browser content and the tab change are then queued on the
 * Swing event thread. In code mode the browser instead navigates to the feed URL itself, under a
 * "[CODE]" tab.
 */
package rss;

import Objects.Feed;
import Objects.NewsItems;

import TorlaLia.ResizablePanel;

import core.UI;

import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class BrowserView extends Thread {
	private URL url = null;
	private String feed_name = null;
	boolean codice = false;
	boolean is_refresh = false;
	int index = 0;
	boolean check = false;
	private String complete_name = null;

	/**
	 * index is used only on refresh, as the position of the tab to replace.
	 */
	public BrowserView(String feedName, String completeName, URL feedUrl,
			boolean isCode, boolean refresh, int ind) {
		this.url = feedUrl;
		this.is_refresh = refresh;
		this.codice = isCode;
		this.feed_name = feedName;
		this.index = ind;
		this.complete_name = completeName;
	}

	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	FeedReader fr = new FeedReader();
	FeedBrowser brow = new FeedBrowser(2);

	public void run() {
		try {
			UI.tabbedPane.setLoading(true);
			// The address_bar preference governs both the location bar and the button bar.
			brow.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
			brow.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
			brow.setStatusBarVisible(UI.node.getBoolean("status_bar", true));
			brow.setMenuBarVisible(false);
			final ResizablePanel pan = new ResizablePanel(brow);
			pan.setUrl(url);
			pan.setName(feed_name);
			pan.setCompleteName(complete_name);

			// codice: show the raw feed source instead of the rendered layout
			if (!codice) {
				final Feed rss1 = fr.read(url, true, false);
				if (rss1 != null && rss1.getErrors().size() > 0) {
					brow.errors.setEnabled(true);
				}
				// A null feed adds no tab; the method still returns, and finally clears the
				// loading indicator.
				if (rss1 != null) {
					Raccolta = rss1.getRaccolta();
					pan.setRaccolta(Raccolta);
					pan.setWebsite(rss1.getFeed_sourceLink());
					final RSSLayout la = new RSSLayout();
					final StringBuilder testo = la.doLayout(rss1, -2);
					brow.setTesto(testo);
					brow.setErrori(rss1.getErrors());
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							brow.setHTMLContent(testo.toString());

							if (!is_refresh) {
								UI.tabbedPane.addTab(
										feed_name,
										new ImageIcon(getClass().getResource(
												"/images/feed.png")), pan);
								UI.tabbedPane.setSelectedIndex(UI.tabbedPane
										.getTabCount() - 1);
							} else {
								// Removing and then reinserting at the same index replaces the old
								// tab in place, e.g. the feed at position 2 stays at position 2.
								UI.tabbedPane.removeTabAt(index);
								UI.tabbedPane
										.insertTab(
												feed_name,
												new ImageIcon(
														getClass()
																.getResource(
																		"/images/feed.png")),
												pan, null, index);
								UI.tabbedPane.setSelectedIndex(index);
							}

						}

					});

				}

				return;
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					brow.navigate(url.toString());
				}
			});
			UI.tabbedPane.addTab("[CODE] " + feed_name, pan);
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		} catch (Exception e) {
			e.printStackTrace();
			// The error dialog and the hiding of fr.caricamento are skipped when fr.end is set.
			if (!fr.end) {
				JOptionPane.showMessageDialog(null,
						"Error while reading feed: " + e.getMessage(), "error",
						JOptionPane.ERROR_MESSAGE);
				fr.caricamento.invisible();
			}
		} finally {
			UI.tabbedPane.setLoading(false);
		}
	}
}

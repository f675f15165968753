/*
 * Builds an embedded web browser for one artist whose toolbar is rebuilt with custom controls. The
 * JWebBrowser hook createWebBrowserDecorator returns an anonymous DefaultWebBrowserDecorator that
 * rearranges the location bar and the button bar. The location bar gets a clipboard popup and a
 * Google search button. The button bar gets buttons that show the stored artist HTML, ask the
 * MusicLoading object for album or track tabs, open the home page, print and search words. Most
 * browser actions are queued with SwingUtilities.invokeLater, and the fields sb and loading are
 * read only when a button is clicked.
 */
package music;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;

import core.UI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import listeners.CopyPastePopupListener;
import listeners.SearchWordStarter;

public class MusicBrowser extends JWebBrowser {

	static final long serialVersionUID = 4325097121265050L;
	/**
	 * HTML for the artist page, shown by the artist-page button; it is read at click time, so
	 * calling setSb after the bars are built still takes effect.
	 */
	String sb;
    String artistName;
    String artistId;
	String trailer;
    /**
     * Receives the album and tracks tab requests from the button bar.
     */
    MusicLoading loading;

	public String getTrailer() {
		return trailer;
	}

	public void setTrailer(String trailer) {
		this.trailer = trailer;
	}

	public String getArtistId() {
		return artistId;
	}

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

	public String getSb() {
		return sb;
	}

	public void setSb(String sb) {
		this.sb = sb;
	}

    /**
     * Only the artist name and the loader are set here; the id, trailer and page HTML are set
     * later through the setters.
     */
    public MusicBrowser(String sn, MusicLoading ml) {
		super();
		artistName = sn;
        loading = ml;
	}

	/**
	 * Hook the base browser calls to build its bars; it is redirected so the custom decorator is
	 * used instead of the default one.
	 */
	@Override
	protected WebBrowserDecorator createWebBrowserDecorator(final Component renderingComponent) {
		return createCustomWebBrowserDecorator(this, renderingComponent);
	}

	/**
	 * webBrowser is this browser, passed in so the anonymous listeners can navigate, print and set
	 * HTML on it.
	 */
	private WebBrowserDecorator createCustomWebBrowserDecorator(final JWebBrowser webBrowser, final Component renderingComponent) {
		return new DefaultWebBrowserDecorator(webBrowser, renderingComponent) {

			static final long serialVersionUID = 421550971212125050L;

			@Override
			protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {
				super.addMenuBarComponents(menuBar);
			}

			@Override
			protected void addLocationBarComponents(final WebBrowserLocationBar locationBar) {
				// add my little clipboard listener
				JTextField location = locationBar.getLocationField();
				// A width of 2000 lets the field take the spare width of the bar while its height
				// stays capped at 35.
				location.setMaximumSize(new Dimension(2000, 35));
				location.addMouseListener(new CopyPastePopupListener(location));
				// Swing moves a child that is added again to the end, so adding the field here and
				// the go button last gives the order: field, search button, go button.
				locationBar.add(location);
				locationBar.getGoButton().setMaximumSize(new Dimension(22, 22));
				locationBar.getGoButton().setMinimumSize(new Dimension(22, 22));
				locationBar.getGoButton().setPreferredSize(new Dimension(22, 22));
				JButton google = new JButton(new ImageIcon(getClass().getResource("/images/google.png")));
				google.setMaximumSize(new Dimension(22, 22));
				google.setPreferredSize(new Dimension(22, 22));
				google.setMinimumSize(new Dimension(22, 22));
				google.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							// Encodes the typed text for a query string, for example "the beatles"
							// becomes "the+beatles"; if encoding fails, the catch shows the
							// message in a dialog.
							final String ricerca = URLEncoder.encode(locationBar.getLocationField().getText(), "UTF-8");

							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
								    webBrowser.navigate("http://www.google.com/search?q=" + ricerca);
								}
							});
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}
				});
				google.setToolTipText("Search with Google");
				locationBar.add(google);
				locationBar.add(locationBar.getGoButton());
			}

			@Override
			protected void addButtonBarComponents(WebBrowserButtonBar buttonBar) {
				JButton print = new JButton(new ImageIcon(getClass().getResource("/images/print.png")));
				print.setToolTipText("Print the current page");

				print.setPreferredSize(new Dimension(22, 22));
				print.setMinimumSize(new Dimension(22, 22));
				print.setMaximumSize(new Dimension(22, 22));
				print.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Printing is done by running window.print() inside the loaded
								// page rather than through Swing printing.
								webBrowser.executeJavascript("window.print();");
							}
						});
					}
				});

				JButton src = new JButton(new ImageIcon(getClass().getResource("/images/find.png")));
				src.setMaximumSize(new Dimension(22, 22));
				src.setPreferredSize(new Dimension(22, 22));
				src.setMinimumSize(new Dimension(22, 22));
				// The word search gets this browser so it can work on the page currently shown.
				src.addActionListener(new SearchWordStarter(MusicBrowser.this));
				JButton button = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/musicTab.png")));
				button.setToolTipText("Artist page");
				button.setMaximumSize(new Dimension(22, 22));
				button.setPreferredSize(new Dimension(22, 22));
				button.setMinimumSize(new Dimension(22, 22));
				button.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Replaces the current page with the stored artist HTML instead of
								// navigating to a URL.
								webBrowser.setHTMLContent(sb);
							}
						});
					}
				});

				JButton home = new JButton(new ImageIcon(getClass().getResource("/images/HomePage.png")));
				home.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
                                    // Asks UI.node for the "Homepage" entry and passes the Google
                                    // address as its default.
                                    webBrowser.navigate(UI.node.get("Homepage", "http://www.google.com"));
								}
							});
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}
				});
				home.setToolTipText("Home page");
				home.setMaximumSize(new Dimension(22, 22));
				home.setPreferredSize(new Dimension(22, 22));
				home.setMinimumSize(new Dimension(22, 22));

                JButton album = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/albums.png")));
                album.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
                            // The loader opens the albums tab; any exception is printed and shown
                            // in a dialog, so a failed load leaves the browser as it was.
                            loading.addAlbumTab();
						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}
				});
                album.setToolTipText("show albums tab");
                album.setMaximumSize(new Dimension(22, 22));
                album.setPreferredSize(new Dimension(22, 22));
                album.setMinimumSize(new Dimension(22, 22));

                JButton tracks = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/tracks.png")));
                tracks.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						try {
                            loading.addTracksTab();
						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}

					}
				});
                tracks.setToolTipText("show trakcs tab");
                tracks.setMaximumSize(new Dimension(22, 22));
                tracks.setPreferredSize(new Dimension(22, 22));
                tracks.setMinimumSize(new Dimension(22, 22));
				// Final bar order: artist page, separator, albums, tracks, separator, home, then
				// the built-in back, forward, reload and stop, then print and find.
				buttonBar.add(button);
				// Adds custom components to the WebBrowser button bar
                buttonBar.addSeparator();
                buttonBar.add(album);
                buttonBar.add(tracks);
				buttonBar.addSeparator();
				buttonBar.add(home);
				// Setting preferred, minimum and maximum to the same 22x22 keeps each built-in
				// button a fixed square however the bar's layout sizes its children.
				buttonBar.getBackButton().setPreferredSize(new Dimension(22, 22));
				buttonBar.getBackButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getBackButton().setMinimumSize(new Dimension(22, 22));

				buttonBar.getForwardButton().setPreferredSize(new Dimension(22, 22));
				buttonBar.getForwardButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getForwardButton().setMinimumSize(new Dimension(22, 22));

				buttonBar.getReloadButton().setPreferredSize(new Dimension(22, 22));
				buttonBar.getReloadButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getReloadButton().setMinimumSize(new Dimension(22, 22));

				buttonBar.getStopButton().setPreferredSize(new Dimension(22, 22));
				buttonBar.getStopButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getStopButton().setMinimumSize(new Dimension(22, 22));

				// The built-in buttons are added again so that Swing moves them after the custom
				// ones.
				buttonBar.add(buttonBar.getBackButton());
				buttonBar.add(buttonBar.getForwardButton());
				buttonBar.add(buttonBar.getReloadButton());
				buttonBar.add(buttonBar.getStopButton());

				buttonBar.add(print);
				buttonBar.add(src);

				// Lays the bar out again after all the adds and size changes.
				buttonBar.validate();
			}

		};
	}    
}

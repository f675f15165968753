package movies;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import listeners.CopyPastePopupListener;
import listeners.SearchWordStarter;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import theme.CustomTheme;

import utilities.ImageResizeAction;
import utilities.ImageResizeRequest;
import utilities.ImageResizeService;

/**
 * The Class MovieBrowser.
 *
 * This class sets up a view to show the movie information retrieved from
 * themoviedb (summary, actors, producers, images, trailer)
 */

public class MovieBrowser extends JWebBrowser {

	static final long serialVersionUID = 4325097121265050L;
	/**
	 * HTML of the summary page; the summary button reloads it with setHTMLContent, so it must be
	 * set before that button is pressed.
	 */
	String sb; // the content of the page
	String serial_name;
	/**
	 * Key passed to MovieDBParser.getDocument by the actors, producers and images buttons, and to
	 * MovieUtilities.getMovieFolder when saving an image.
	 */
	String idMovie;
	/**
	 * Target the trailer button navigates to; the exact value "?fs=1" makes the button show
	 * "Trailer not available" instead of navigating.
	 */
	String trailer;
	/**
	 * URLs of the original-size images rendered by the images button; commandReceived ignores any
	 * getImage parameter not in this set. Entries are only ever added, so URLs from earlier
	 * presses stay accepted.
	 */
	private final Set<String> offeredImages = new HashSet<String>();
	/**
	 * Read once when the browser is created, so a later change to the MovieLanguage preference
	 * affects only browsers created afterwards.
	 */
	String language = UI.node.get("MovieLanguage", "en"); // movie browser
															// language

	public String getTrailer() {
		return trailer;
	}

	/**
	 * The stored value is passed unchanged to navigate, so it must be a complete URL.
	 */
	public void setTrailer(String idTVDB) {
		this.trailer = idTVDB;
	}

	public String getIdMovie() {
		return idMovie;
	}

	public void setIdMovie(String idd) {
		this.idMovie = idd;
	}

	public String getSb() {
		return sb;
	}

	public void setSb(String sb) {
		this.sb = sb;
	}

	/**
	 * Replaces the five HTML-special characters with entities so XML values can sit inside quoted
	 * attributes; for example Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. Null gives null,
	 * which string concatenation then prints as "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	private static String escapeJs(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20
					|| c == '\u2028' || c == '\u2029')
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.toString();
	}

	/**
	 * Returns the value of the node path selects relative to n, or "" when nothing matches, so
	 * callers can concatenate a missing attribute without a null check.
	 */
	private static String attr(CachedXPathAPI cxp, Node n, String path) throws Exception {
		Node a = cxp.selectSingleNode(n, path);
		return a == null ? "" : a.getNodeValue();
	}

	public MovieBrowser(String sn) {
		super();
		this.serial_name = sn;

	}

	/**
	 * Overrides the JWebBrowser hook that supplies the decorator, so this browser uses the custom
	 * bars defined below.
	 */
	@Override
	protected WebBrowserDecorator createWebBrowserDecorator(Component renderingComponent) {
		return createCustomWebBrowserDecorator(this, renderingComponent);
	}

	private WebBrowserDecorator createCustomWebBrowserDecorator(JWebBrowser webBrowser,
			final Component renderingComponent) {
		// Anonymous decorator whose location-bar and button-bar overrides decide which controls
		// appear and in what order; the order of the add calls is the order on screen.
		return new DefaultWebBrowserDecorator(webBrowser, renderingComponent) {

			static final long serialVersionUID = 421550971212125050L;

			@Override
			protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {
				super.addMenuBarComponents(menuBar);
			}

			@Override
			protected void addLocationBarComponents(
					DefaultWebBrowserDecorator.WebBrowserLocationBar locationBar) {
				// The field is added again with a wide maximum size so it stretches, then the
				// Google button and the Go button follow it: field, Google, Go.
				final JTextField location = locationBar.getLocationField();
				location.setMaximumSize(new Dimension(2000, 35));
				location.addMouseListener(new CopyPastePopupListener(location));
				locationBar.add(location);

				locationBar.getGoButton().setMaximumSize(new Dimension(22, 22));
				locationBar.getGoButton().setMinimumSize(new Dimension(22, 22));
				locationBar.getGoButton().setPreferredSize(new Dimension(22, 22));

				JButton google = new JButton(new ImageIcon(getClass().getResource("/images/google.png")));
				google.setMaximumSize(new Dimension(22, 22));
				google.setPreferredSize(new Dimension(22, 22));
				google.setMinimumSize(new Dimension(22, 22));

				google.addActionListener(new ActionListener() {

					/**
					 * Button to search in google.
					 */
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							// URL-encodes the typed text as UTF-8 so it can be a query value; for
							// example "star wars" becomes "star+wars". An encoding failure is
							// shown in the message dialog.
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
			protected void addButtonBarComponents(DefaultWebBrowserDecorator.WebBrowserButtonBar buttonBar) {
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
								// Prints through the page's own window.print rather than a Swing
								// print job.
								webBrowser.executeJavascript("window.print();");
							}
						});
					}
				});

				JButton src = new JButton(new ImageIcon(getClass().getResource("/images/find.png")));
				src.setMaximumSize(new Dimension(22, 22));
				src.setPreferredSize(new Dimension(22, 22));
				src.setMinimumSize(new Dimension(22, 22));
				src.addActionListener(new SearchWordStarter(MovieBrowser.this));

				JButton button = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/movieTab.png")));
				button.setToolTipText("Movie summary");
				button.setMaximumSize(new Dimension(22, 22));
				button.setPreferredSize(new Dimension(22, 22));
				button.setMinimumSize(new Dimension(22, 22));
				button.addActionListener(new ActionListener() {

					/**
					 * Returns to the summary page.
					 */
					@Override
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Restores the stored summary HTML instead of navigating, so it
								// still works after the user has followed links elsewhere.
								webBrowser.setHTMLContent(sb.toString());
							}
						});
					}
				});

				/////////////// ACTORS ///////////////////
				JButton actors = new JButton(new ImageIcon(getClass().getResource("/TV/actor.png")));
				actors.setToolTipText("Actors");
				actors.setMaximumSize(new Dimension(22, 22));
				actors.setPreferredSize(new Dimension(22, 22));
				actors.setMinimumSize(new Dimension(22, 22));
				actors.addActionListener(new ActionListener() {

					/**
					 * Shows the actors of the movie
					 */
					@Override
					public void actionPerformed(ActionEvent e) {
						try {

							MovieDBParser par = new MovieDBParser();
							// A new parser and document are created on every press, so nothing is
							// cached between clicks.
							Document doc = par.getDocument(idMovie, language, false);

							CachedXPathAPI cxp = new CachedXPathAPI();

							// Only cast entries whose department is exactly Actors; under XPath
							// 1.0 a person with no department attribute matches neither this query
							// nor the producers' != query.
							NodeList nodes = cxp.selectNodeList(doc,
									"//movies/movie/cast/person[@department='Actors']");
							// Color in html
							String bgcolor = "#" + Integer
									.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0x00ffffff | 0x01000000)
									.substring(1);

							StringBuilder html = new StringBuilder();

							html.append("<html><body bgcolor=\"" + bgcolor + "\">");

							for (int i = 0; i < nodes.getLength(); i++) {
								Node n = nodes.item(i);

								String thumb = attr(cxp, n, "@thumb");
								String url = attr(cxp, n, "@url");
								String name = attr(cxp, n, "@name");
								String role = attr(cxp, n, "@character");
								String title = name + " as " + role;

								// A person without a thumbnail gets the fixed placeholder image,
								// so every person still shows as a clickable picture.
								if (thumb == null || thumb.equals(""))
									thumb = "http://cf2.themoviedb.org/assets/8ede7fdf39f4c/images/no-profile-w185.jpg";

								// Each person becomes a linked image with tooltip "name as
								// character"; clicking it navigates the browser to the person's
								// url.
								html.append("<a href=\"" + escapeHtml(url)
										+ "\"><img style=\"cursor:hand; margin:5px; border-style: none;\" title=\""
										+ escapeHtml(title) + "\" src=\"" + escapeHtml(thumb) + "\"/></a>");

							}

							html.append("</body></html>");

							webBrowser.setHTMLContent(html.toString());

						} catch (Exception ex) {

							// Any failure while fetching or parsing ends here, and the page
							// already shown stays as it was.
							JOptionPane.showMessageDialog(null, "Actors list not available", "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				/////////////////// DIRECTORS NODE ///////////////////
				JButton directors = new JButton(
						new ImageIcon(getClass().getResource("/movies/movieIMG/directors.png")));
				directors.setToolTipText("Producers");
				directors.setMaximumSize(new Dimension(22, 22));
				directors.setPreferredSize(new Dimension(22, 22));
				directors.setMinimumSize(new Dimension(22, 22));
				directors.addActionListener(new ActionListener() {

					/**
					 * Shows the producers of the movie
					 */
					@Override

					public void actionPerformed(ActionEvent e) {
						try {

							MovieDBParser par = new MovieDBParser();
							Document doc = par.getDocument(idMovie, language, false);

							CachedXPathAPI cxp = new CachedXPathAPI();

							// Every cast entry whose department is not Actors, shown with its job
							// instead of a character.
							NodeList nodes = cxp.selectNodeList(doc,
									"//movies/movie/cast/person[@department!='Actors']");
							// Color in html
							String bgcolor = "#" + Integer
									.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0x00ffffff | 0x01000000)
									.substring(1);

							StringBuilder html = new StringBuilder();

							html.append("<html><body bgcolor=\"" + bgcolor + "\">");

							for (int i = 0; i < nodes.getLength(); i++) {
								Node n = nodes.item(i);

								String thumb = attr(cxp, n, "@thumb");
								String url = attr(cxp, n, "@url");
								String name = attr(cxp, n, "@name");
								String role = attr(cxp, n, "@job");
								// Tooltip becomes "name - job", for example "Jane Doe - Director".
								String title = name + " - " + role;

								if (thumb == null || thumb.equals(""))
									thumb = "http://cf2.themoviedb.org/assets/8ede7fdf39f4c/images/no-profile-w185.jpg";

								html.append("<a href=\"" + escapeHtml(url)
										+ "\"><img style=\"cursor:hand; margin:5px; border-style: none;\" title=\""
										+ escapeHtml(title) + "\" src=\"" + escapeHtml(thumb) + "\"/></a>");

							}

							html.append("</body></html>");

							webBrowser.setHTMLContent(html.toString());

						} catch (Exception ex) {

							JOptionPane.showMessageDialog(null, "Directors list not available", "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				///////////////////// IMAGES NODE /////////////////////

				JButton images = new JButton(new ImageIcon(getClass().getResource("/TV/images.png")));
				images.setToolTipText("Images");
				images.setMaximumSize(new Dimension(22, 22));
				images.setPreferredSize(new Dimension(22, 22));
				images.setMinimumSize(new Dimension(22, 22));
				images.addActionListener(new ActionListener() {

					/**
					 * Show images connected to the movie
					 */
					@Override
					public void actionPerformed(ActionEvent e) {
						try {

							MovieDBParser par = new MovieDBParser();
							Document doc = par.getDocument(idMovie, language, false);

							CachedXPathAPI cxp = new CachedXPathAPI();

							// Thumbnails and originals are fetched as two separate lists and
							// paired by position, so the i-th thumb is taken to show the i-th
							// original.
							NodeList nodes = cxp.selectNodeList(doc, "//movies/movie/images/image[@size='thumb']");
							NodeList nodes2 = cxp.selectNodeList(doc, "//movies/movie/images/image[@size='original']");
							// Color in html
							String bgcolor = "#" + Integer
									.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0x00ffffff | 0x01000000)
									.substring(1);

							StringBuilder html = new StringBuilder();

							html.append("<html><body bgcolor=\"" + bgcolor + "\">");

							// Stops at the shorter list; with 5 thumbs and 3 originals only 3
							// images are shown.
							for (int i = 0; i < nodes.getLength() && i < nodes2.getLength(); i++) {
								Node n = nodes.item(i);
								Node nn = nodes2.item(i);

								// Unlike attr, a missing @url here ends in the catch block below,
								// which shows the exception message.
								String thumb = cxp.selectSingleNode(n, "@url").getNodeValue();
								String maxi = cxp.selectSingleNode(nn, "@url").getNodeValue();

								html.append("<img style=\"cursor:hand; margin:5px; border-style: none;\"  "
										+ "onclick=\"window.location = 'command://' + encodeURIComponent('getImage')"
										+ "+ '&' + encodeURIComponent('" + escapeHtml(escapeJs(maxi)) + "')"
										+ "+ '&' + encodeURIComponent('/*+subfolder+*/')\"" + " src=\"" + escapeHtml(thumb)
										+ "\"/>");
								// Records the exact original URL that the click will send back, so
								// commandReceived will accept it.
								offeredImages.add(maxi);

							}

							html.append("</body></html>");

							webBrowser.setHTMLContent(html.toString());

						} catch (Exception ex) {

							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				//////////////////// OPTIONS NODE //////////////////

				JButton options = new JButton(new ImageIcon(getClass().getResource("/TV/options.png")));
				options.setToolTipText("Serial Browser options");
				options.setMaximumSize(new Dimension(22, 22));
				options.setPreferredSize(new Dimension(22, 22));
				options.setMinimumSize(new Dimension(22, 22));
				options.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						try {

							// Modal dialog: setVisible(true) blocks until Save hides it, then
							// dispose releases it. Closing without Save leaves the stored
							// preferences unchanged.
							final JDialog jd = new JDialog();

							jd.setSize(400, 300);

							jd.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 300) / 2);

							jd.setIconImage(Toolkit.getDefaultToolkit()
									.getImage(getClass().getResource("/TV/options.png")));

							jd.setResizable(false);

							jd.setTitle("Movies Browser options");

							jd.setModal(true);

							//// PANEL FOR SETTING IMAGE AS BACKGROUND ////////
							JPanel downloadImgPanel = new JPanel();
							final JRadioButton downloadImg = new JRadioButton(
									"Download image and set it as program background");
							downloadImg.setSelected(UI.node.getBoolean("MovieBrowser_imgBg", false));
							downloadImgPanel.add(downloadImg);

							//// PANEL FOR DOWNLOADING IMAGE TO MOVIE FOLDER ////////
							JPanel downloadImgPanel2 = new JPanel();
							final JRadioButton downloadImg2 = new JRadioButton("Download image to movie folder");
							downloadImg2.setSelected(UI.node.getBoolean("MovieBrowser_imgDown", false));
							downloadImgPanel2.add(downloadImg2);

							//// PANEL FOR Open image in browser ////////
							JPanel downloadImgPanel3 = new JPanel();
							final JRadioButton downloadImg3 = new JRadioButton("Open image in browser");
							downloadImgPanel3.add(downloadImg3);

							// Only two flags are stored; "open in browser" is shown as selected
							// when both are false.
							if (downloadImg.isSelected() == false && downloadImg2.isSelected() == false)
								downloadImg3.setSelected(true);

							// The group lets only one choice stay selected; if both stored flags
							// are true, ButtonGroup.add keeps the first and clears the second.
							final ButtonGroup group = new ButtonGroup();
							group.add(downloadImg);
							group.add(downloadImg2);
							group.add(downloadImg3);

							JPanel okPanel = new JPanel();
							JButton ok = new JButton("Save");
							ok.addActionListener(new ActionListener() {

								public void actionPerformed(ActionEvent event) {
									// Choosing "Open image in browser" stores false for both
									// flags, which is how commandReceived falls through to its
									// browser branch.
									UI.node.putBoolean("MovieBrowser_imgBg", downloadImg.isSelected());
									UI.node.putBoolean("MovieBrowser_imgDown", downloadImg2.isSelected());
									jd.setVisible(false);
								}
							});
							okPanel.add(ok);

							Box vbox = Box.createVerticalBox();
							vbox.setBorder(BorderFactory.createTitledBorder("Images on-click action"));
							vbox.add(Box.createVerticalStrut(10));
							vbox.add(downloadImgPanel);
							vbox.add(downloadImgPanel2);
							vbox.add(downloadImgPanel3);
							vbox.add(Box.createVerticalStrut(30));
							vbox.add(okPanel);

							jd.add(vbox);

							jd.setVisible(true);
							jd.dispose();

						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}
				});

				//////////// TRAILER NODE ///////////////

				JButton trailerb = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/trailer.png")));
				trailerb.setToolTipText("Trailer");
				trailerb.setMaximumSize(new Dimension(22, 22));
				trailerb.setPreferredSize(new Dimension(22, 22));
				trailerb.setMinimumSize(new Dimension(22, 22));

				trailerb.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						try {
							// Throws if trailer was never set; the catch then shows that
							// exception's message.
							if (!trailer.equals("?fs=1"))
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										webBrowser.navigate(trailer);
									}
								});
							else
								JOptionPane.showMessageDialog(null, "Trailer not available", "info",
										JOptionPane.INFORMATION_MESSAGE);
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}
				});

				////////// HOMEPAGE //////////////
				final JButton home = new JButton(new ImageIcon(getClass().getResource("/images/HomePage.png")));
				home.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						try {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									// Reads the Homepage preference on each click, falling back to
									// Google, so a changed preference applies at once.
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

				///////////// BAR ADDING SOME BUTTONS //////////////////

				buttonBar.add(button);
				buttonBar.addSeparator();
				buttonBar.add(actors);
				buttonBar.add(directors);
				buttonBar.add(images);
				buttonBar.add(trailerb);
				buttonBar.addSeparator();
				buttonBar.add(options);
				buttonBar.addSeparator();
				buttonBar.add(home);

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

				buttonBar.add(buttonBar.getBackButton());
				buttonBar.add(buttonBar.getForwardButton());
				buttonBar.add(buttonBar.getReloadButton());
				buttonBar.add(buttonBar.getStopButton());
				buttonBar.add(print);
				buttonBar.add(src);

				// Lays the bar out again after its contents were replaced.
				buttonBar.validate();

				// Registered when the decorator is built; only commandReceived does any work, and
				// every other callback is empty.
				MovieBrowser.this.addWebBrowserListener(new WebBrowserListener() {
					@Override
					public void locationChanged(WebBrowserNavigationEvent e) {
					}

					public void loadingProgressChanged(WebBrowserEvent e) {
					}

					public void locationChangeCanceled(WebBrowserNavigationEvent e) {
					}

					public void locationChanging(WebBrowserNavigationEvent e) {
					}

					public void statusChanged(WebBrowserEvent e) {
					}

					public void titleChanged(WebBrowserEvent e) {
					}

					public void windowClosing(WebBrowserEvent e) {
					}

					public void windowOpening(WebBrowserWindowOpeningEvent e) {
					}

					public void windowWillOpen(WebBrowserWindowWillOpenEvent e) {
					}

					/*
					 * This method intercepts the command of image download to
					 * apply it on the program background or on the folder
					 */
					@Override
					public void commandReceived(WebBrowserCommandEvent e) {
						try {
							// Wait cursor while downloading; both the normal path and the catch
							// block restore the default cursor.
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							String command = e.getCommand();
							// Removes every '[' and ']', so a command arriving as "[getImage]"
							// still equals "getImage".
							command = command.replaceAll("\\[", "");
							command = command.replaceAll("\\]", "");

							Object[] parameters = e.getParameters();

							// The download uses the URL with "_cache" removed, for example
							// ".../poster_cache.jpg" becomes ".../poster.jpg", while the allowlist
							// check below uses the raw parameter.
							String immagine = parameters[0].toString().replace("_cache", "");
							
							// Only getImage commands whose URL was rendered by the images button
							// go on; anything else just restores the cursor.
							if (command.equals("getImage") && offeredImages.contains(parameters[0].toString())) {

								UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								URL u = new URL(immagine);
								File destination;
								// File name taken from the last segment of the image URL
								String imagename = immagine;
								imagename = imagename.substring(imagename.lastIndexOf("/") + 1, imagename.length());
								imagename = new File(imagename).getName();

								// The folder option is checked before the background option, so if
								// both flags are true the image is saved to the movie folder.
								if (UI.node.getBoolean("MovieBrowser_imgDown", false)) {

									// Save image in movie folder
									destination = new File(MovieUtilities.getMovieFolder(idMovie) + "/" + imagename);

									FileUtils.copyURLToFile(u, destination);

									JOptionPane.showMessageDialog(null, "Image downloaded to movie folder", "info",
											JOptionPane.INFORMATION_MESSAGE);
								} else if (UI.node.getBoolean("MovieBrowser_imgBg", false)) {
									// Set the picture as program background
									destination = new File(UI.programFolder + imagename);
									// No separator is inserted, so UI.programFolder has to end
									// with one for the file to land inside it.
									FileUtils.copyURLToFile(u, destination);

									ImageResizeService handler = new ImageResizeService();
									ImageResizeRequest request = new ImageResizeRequest();

									request.setSourceFilePath(destination.toString());

									request.setTargetHeight(UI.HEIGHT);
									request.setTargetWidth(UI.WIDTH);
									request.setMaintainAspect(UI.node.getBoolean("KeepImageRatio", true));
									request.setCropToAspect(UI.node.getBoolean("CropImage", true));

									request.setResizeAction(ImageResizeAction.ALWAYS);
									request.setDestinationFilePath(destination.toString());
									// Source and destination are the same path, so the downloaded
									// file is overwritten by the version resized to the screen
									// size, following the aspect and crop preferences (both
									// default true).
									handler.resize(request);

									// Delete the older fanart
									File f = new File(UI.programFolder + UI.node.get("BGIMage", ""));
									// Removes the previous background file, unless it has the same
									// name as the new one, which would delete the image just
									// written.
									if (f.exists() && !f.getName().equals(imagename))
										f.delete();
									// The new name is stored before resetUI, so the reset theme
									// picks up the new background.
									UI.node.put("BGIMage", imagename);
									CustomTheme.resetUI();

									JOptionPane.showMessageDialog(null, "Image set as program background", "info",
											JOptionPane.INFORMATION_MESSAGE);
								} else {

									// Neither download flag is set, so the original image is
									// opened in this browser.
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											webBrowser.navigate(u.toString());
										}
									});

								}

							}

							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						} catch (Exception ec) {
							// Malformed URLs, network errors and file errors all restore the
							// cursor and show the same generic message.
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							ec.printStackTrace();
							JOptionPane.showMessageDialog(null, "Error while downloading image", "error",
									JOptionPane.ERROR_MESSAGE);

						}
					}
				});

			}

		};

	}

}

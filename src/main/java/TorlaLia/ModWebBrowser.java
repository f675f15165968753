/*
 * Extends the embedded JWebBrowser with a custom decorator that lays out the location bar
 * (copy/paste menu, Google search, go button) and a button bar mixing browsing buttons with feed
 * buttons (reload feed, show code, store news, back to feed). The constructor relies on super()
 * having already run addButtonBarComponents, because buttonBar2 and the button fields are set only
 * there. It then removes the feed buttons for opt 1 or inserts the back-to-feed button for opt 2.
 * Fields with initializers (testo, brow) are assigned only after super() returns, while buttonBar2
 * and the button fields have none, so the values stored during super() survive.
 */
package TorlaLia;

import Objects.BrowserUtilities;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;

import core.UI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import listeners.AddFavAction;
import listeners.CopyPastePopupListener;
import listeners.SearchWordStarter;

import rss.DatabaseConnector;
import rss.LeggiAction;

public class ModWebBrowser extends JWebBrowser {
	static final long serialVersionUID = 4325097121265050L;
	/**
	 * HTML that the back-to-feed button restores. While it is null, that button does nothing.
	 */
	StringBuilder testo=null;
	public StringBuilder getTesto() {
		return testo;
	}

	public void setTesto(StringBuilder testo) {
		this.testo = testo;
	}

	/**
	 * Filled in by the decorator during super() and read by the constructor to adjust the bar
	 * afterwards.
	 */
	protected DefaultWebBrowserDecorator.WebBrowserButtonBar buttonBar2;
	JButton button2;
	JButton refresh2;
	JButton codice2;
	JButton archivia2;
	/**
	 * addButton is still false while super() builds the bar, so it cannot add the back button at
	 * that point. opt 2 inserts it afterwards.
	 */
	boolean addButton;
	boolean brow=false;
	
	public ModWebBrowser(int opt)
	{
		super();
		//opt 1: plain browsing, without the feed buttons; opt 2: adds the "back to the feed" button
		if(opt==1){
			brow=true;
			// Removes the reload, code and store buttons that the decorator already added.
			buttonBar2.remove(refresh2);
			buttonBar2.remove(codice2);
			buttonBar2.remove(archivia2);
		}
		else if(opt==2)
		{
			// Index 0 puts the back-to-feed button ahead of every other button in the bar.
			buttonBar2.add(button2, 0);
			addButton=true;
		}
	}
	@Override
	protected WebBrowserDecorator createWebBrowserDecorator(Component renderingComponent)
	{
		//I override the default method in order to return an appropriately decorated JWebBrowser.
		return createCustomWebBrowserDecorator(this, renderingComponent);
	}

	/**
	 * Returns a DefaultWebBrowserDecorator whose overrides replace the default location bar and
	 * button bar contents.
	 */
	private WebBrowserDecorator createCustomWebBrowserDecorator(final JWebBrowser webBrowser, final Component renderingComponent) {
		//Decorate with a custom DefaultWebBrowserDecorator implementation.
		return new DefaultWebBrowserDecorator(webBrowser, renderingComponent) {
			static final long serialVersionUID = 421550971212125050L;
			@Override
			protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {
				super.addMenuBarComponents(menuBar);
			}

			//This method lays the text fields and buttons for the URL bar.
			@Override
			protected void addLocationBarComponents(WebBrowserLocationBar locationBar) {

				//Add a copy/paste context menu to the location field.
				JTextField location=locationBar.getLocationField();
				// A large maximum width lets the field stretch across the bar, while its height
				// stays capped at 35.
				location.setMaximumSize(new Dimension(2000,35));
				location.addMouseListener(new CopyPastePopupListener(location));
				locationBar.add(location);
				locationBar.getGoButton().setMaximumSize(new Dimension(22,22));
				locationBar.getGoButton().setMinimumSize(new Dimension(22,22));
				locationBar.getGoButton().setPreferredSize(new Dimension(22,22));

				JButton google=new JButton(new ImageIcon(getClass().getResource("/images/google.png")));
				google.setMaximumSize(new Dimension(22,22));
				google.setPreferredSize(new Dimension(22,22));
				google.setMinimumSize(new Dimension(22,22));
				google.addActionListener(new ActionListener(){

					public void actionPerformed(ActionEvent e) {

						try{String ricerca=locationBar.getLocationField().getText();
						// Spaces become "+", so "rss reader" searches q=rss+reader. Other
						// special characters are percent-encoded.
						ricerca=URLEncoder.encode(ricerca, "UTF-8");
						// Any exception, including an encoding failure, is shown in a message
						// dialog instead of navigating.
						webBrowser.navigate("http://www.google.com/search?q="+ricerca);
						}
						catch(Exception ex){JOptionPane.showMessageDialog(null, ex.getMessage());}

					}             
				});
				google.setToolTipText("Search with Google");
				locationBar.add(google);
				//Repeat the go button, so that it appears to the right of the text field.
				locationBar.add(locationBar.getGoButton());
			}

			//The implementation provides buttons, among other things, in a button bar.
			@Override
			protected void addButtonBarComponents(WebBrowserButtonBar buttonBar) {
				// Print runs window.print() in the page through JavaScript, queued on the event
				// thread.
				JButton print=new JButton(new ImageIcon(getClass().getResource("/images/print.png")));
				print.setToolTipText("Print the current page");
				print.setMaximumSize(new Dimension(22,22));
				print.setPreferredSize(new Dimension(22,22));
				print.setMinimumSize(new Dimension(22,22));
				print.addActionListener(new ActionListener(){

					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								webBrowser.executeJavascript("window.print();");
							}
						});

					}             
				});


				JButton src=new JButton(new ImageIcon(getClass().getResource("/images/find.png")));
				// The find button hands this browser instance to SearchWordStarter.
				src.addActionListener(new SearchWordStarter(ModWebBrowser.this));
				src.setMaximumSize(new Dimension(22,22));
				src.setPreferredSize(new Dimension(22,22));
				src.setMinimumSize(new Dimension(22,22));

				JButton home=new JButton(new ImageIcon(getClass().getResource("/images/HomePage.png")));
				home.setMaximumSize(new Dimension(22,22));
				home.setPreferredSize(new Dimension(22,22));
				home.setMinimumSize(new Dimension(22,22));
				home.addActionListener(new ActionListener(){

					public void actionPerformed(ActionEvent e) {

						// Reads the homepage from the user preferences node and falls back to
						// Google when the key is absent.
						try{Preferences node=Preferences.userRoot().node("/com/WhitesSoft/FeedTurtle");
						webBrowser.navigate(node.get("Homepage", "http://www.google.com"));
						}
						catch(Exception ex)
						{
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}                
				});

				JButton refresh_bt=new JButton(new ImageIcon(getClass().getResource("/images/refresh.png")));
				refresh_bt.setMaximumSize(new Dimension(22,22));
				refresh_bt.setPreferredSize(new Dimension(22,22));
				refresh_bt.setMinimumSize(new Dimension(22,22));
				refresh_bt.setToolTipText("Reload feed");
				refresh_bt.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent event) {

						// Reloading builds a LeggiAction with true and calls mouseClicked directly
						// with a null event.
						LeggiAction lac=new LeggiAction(true);
						lac.mouseClicked(null);

					}
				});
				JButton button = new JButton(new ImageIcon(getClass().getResource("/images/back.png")));
				button.setToolTipText("Back to the feed");
				button.setMaximumSize(new Dimension(22,22));
				button.setPreferredSize(new Dimension(22,22));
				button.setMinimumSize(new Dimension(22,22));
				button.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						// Restores the stored feed HTML only when some has been set through
						// setTesto.
						if (testo != null ) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									webBrowser.setHTMLContent(testo.toString());
								}
							});
						}
					}             
				});
				JButton archivia = new JButton(new ImageIcon(getClass().getResource("/images/add_db.png")));
				archivia.setToolTipText("Store news");
				archivia.setMaximumSize(new Dimension(22, 22));
				archivia.setPreferredSize(new Dimension(22, 22));
				archivia.setMinimumSize(new Dimension(22, 22));
				archivia.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent event) {
						try {
							// Stores the news list, complete name and website of the panel
							// returned by BrowserUtilities.getBrowserPanel. Any failure is shown
							// as an error dialog.
							DatabaseConnector dbc = new DatabaseConnector();
							ResizablePanel p = BrowserUtilities.getBrowserPanel();
							dbc.insertNews(p.getRaccolta(), p.getCompleteName(), p.getWebsite());
						}catch (Exception e) {
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

						}
					}
				});

				JButton codice = new JButton(new ImageIcon(getClass().getResource("/images/code.png")));
				codice.setToolTipText("Show feed code");
				codice.setMaximumSize(new Dimension(22, 22));
				codice.setPreferredSize(new Dimension(22, 22));
				codice.setMinimumSize(new Dimension(22, 22));
				codice.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// Shows the feed code only when at least one tab is open. It raises the
						// UI.code flag before running LeggiAction.
						if (UI.tabbedPane.getTabCount() != 0) {
							UI.code = true;
							new LeggiAction().mouseClicked(null);
						} else {
							JOptionPane.showMessageDialog(null, "No page opened");

						}

					}
				});

				JButton fav=new JButton(new ImageIcon(getClass().getResource("/images/fav.png")));
				fav.setToolTipText("Add to bookmarks bar");
				fav.setMaximumSize(new Dimension(22,22));
				fav.setPreferredSize(new Dimension(22,22));
				fav.setMinimumSize(new Dimension(22,22));
				fav.addActionListener(new ActionListener(){

					public void actionPerformed(ActionEvent event) {

						// Bookmarks the current page address together with its title.
						String link=webBrowser.getResourceLocation();
						AddFavAction afa=new AddFavAction();
						afa.Add(link,webBrowser.getPageTitle());
					}
				});
				home.setToolTipText("Home page");
				//Repeat the action buttons provided in the default implementation.
				//Adapt the icons to look a bit better in the default theme.
				buttonBar2=buttonBar;
				button2=button;
				refresh2=refresh_bt;
				codice2=codice;
				archivia2=archivia;
				if(addButton){buttonBar.add(button);}
				buttonBar.add(refresh_bt);
				// print is added again further down. A Swing container removes a component it
				// already holds before re-adding it, so print ends up after the stop button.
				buttonBar.add(print);
				buttonBar.add(codice);
				buttonBar.add(archivia);
				buttonBar.addSeparator();
				buttonBar.add(home);

				buttonBar.getBackButton().setPreferredSize(new Dimension(22,22));
				buttonBar.getBackButton().setMaximumSize(new Dimension(22,22));
				buttonBar.getBackButton().setMinimumSize(new Dimension(22,22));
				buttonBar.getForwardButton().setPreferredSize(new Dimension(22,22));
				buttonBar.getForwardButton().setMaximumSize(new Dimension(22,22));
				buttonBar.getForwardButton().setMinimumSize(new Dimension(22,22));
				buttonBar.getReloadButton().setPreferredSize(new Dimension(22,22));
				buttonBar.getReloadButton().setMaximumSize(new Dimension(22,22));
				buttonBar.getReloadButton().setMinimumSize(new Dimension(22,22));
				buttonBar.getStopButton().setPreferredSize(new Dimension(22,22));
				buttonBar.getStopButton().setMaximumSize(new Dimension(22,22));
				buttonBar.getStopButton().setMinimumSize(new Dimension(22,22));
				// Re-adding the default navigation buttons moves them after home, since each is
				// already in the bar.
				buttonBar.add(buttonBar.getBackButton());
				buttonBar.add(buttonBar.getForwardButton());
				buttonBar.add(buttonBar.getReloadButton());
				buttonBar.add(buttonBar.getStopButton());


				buttonBar.add(print);
				buttonBar.add(src);
				buttonBar.add(fav);
				
				// brow is still false while super() runs, so the opt 1 removal in the constructor
				// is what drops refresh in that case.
				if(brow){
				
				
				buttonBar.remove(refresh_bt);
				}
			}
		};
	}

}

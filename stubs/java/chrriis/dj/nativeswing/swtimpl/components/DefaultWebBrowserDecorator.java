/*
 * Stacks the menu bar above a row holding the button bar and the location field, puts the page
 * view in the centre, and puts a one-line status label at the bottom. The add...Components hooks
 * run from this constructor, so an override runs before its subclass's own fields are set. The
 * bars' buttons, and Enter in the location field, call back into the given JWebBrowser. An empty
 * status becomes a single space.
 */
package chrriis.dj.nativeswing.swtimpl.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Stand-in for DJ Native Swing's DefaultWebBrowserDecorator: builds the menu, button, location and
 * status bars around the page view while it is constructed (so inside the JWebBrowser constructor),
 * giving subclasses the add...Components hooks to put their own buttons in the bars.
 */
public class DefaultWebBrowserDecorator extends WebBrowserDecorator {
	static final long serialVersionUID = 1L;

	private final WebBrowserMenuBar menuBar;
	private final WebBrowserButtonBar buttonBar;
	private final WebBrowserLocationBar locationBar;
	private final JLabel statusBar = new JLabel(" ");

	public DefaultWebBrowserDecorator(JWebBrowser webBrowser, Component renderingComponent) {
		menuBar = new WebBrowserMenuBar();
		buttonBar = new WebBrowserButtonBar(webBrowser);
		locationBar = new WebBrowserLocationBar(webBrowser);
		addMenuBarComponents(menuBar);
		addButtonBarComponents(buttonBar);
		addLocationBarComponents(locationBar);
		JPanel bars = new JPanel();
		bars.setLayout(new BoxLayout(bars, BoxLayout.Y_AXIS));
		bars.add(menuBar);
		JPanel navigation = new JPanel(new BorderLayout());
		navigation.add(buttonBar, BorderLayout.WEST);
		navigation.add(locationBar, BorderLayout.CENTER);
		bars.add(navigation);
		menuBar.setAlignmentX(0);
		navigation.setAlignmentX(0);
		add(bars, BorderLayout.NORTH);
		add(renderingComponent, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
	}

	protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {
	}

	protected void addButtonBarComponents(WebBrowserButtonBar buttonBar) {
		buttonBar.add(buttonBar.getBackButton());
		buttonBar.add(buttonBar.getForwardButton());
		buttonBar.add(buttonBar.getReloadButton());
		buttonBar.add(buttonBar.getStopButton());
	}

	protected void addLocationBarComponents(WebBrowserLocationBar locationBar) {
		locationBar.add(locationBar.getLocationField());
		locationBar.add(locationBar.getGoButton());
	}

	/** bar: 0 menu, 1 location, 2 button, 3 status. */
	void setBarVisible(int bar, boolean visible) {
		Component[] bars = {menuBar, locationBar, buttonBar, statusBar};
		bars[bar].setVisible(visible);
		revalidate();
	}

	void setStatus(String text) {
		statusBar.setText(text == null || text.isEmpty() ? " " : text);
	}

	void setLocationText(String location) {
		locationBar.getLocationField().setText(location);
	}

	public static class WebBrowserMenuBar extends JMenuBar {
		static final long serialVersionUID = 1L;
	}

	public static class WebBrowserButtonBar extends JToolBar {
		static final long serialVersionUID = 1L;
		private final JButton back = new JButton("<");
		private final JButton forward = new JButton(">");
		private final JButton reload = new JButton("R");
		private final JButton stop = new JButton("X");

		WebBrowserButtonBar(final JWebBrowser webBrowser) {
			setFloatable(false);
			back.setToolTipText("Back");
			forward.setToolTipText("Forward");
			reload.setToolTipText("Reload");
			stop.setToolTipText("Stop");
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object s = e.getSource();
					if (s == back) webBrowser.navigateBack();
					else if (s == forward) webBrowser.navigateForward();
					else if (s == reload) webBrowser.reloadPage();
					else webBrowser.stopLoading();
				}
			};
			for (JButton b : new JButton[] {back, forward, reload, stop}) {
				b.setMargin(new java.awt.Insets(0, 0, 0, 0));
				b.addActionListener(l);
			}
		}

		public JButton getBackButton() {
			return back;
		}

		public JButton getForwardButton() {
			return forward;
		}

		public JButton getReloadButton() {
			return reload;
		}

		public JButton getStopButton() {
			return stop;
		}
	}

	public static class WebBrowserLocationBar extends JToolBar {
		static final long serialVersionUID = 1L;
		private final JTextField location = new JTextField();
		private final JButton go = new JButton("Go");

		WebBrowserLocationBar(final JWebBrowser webBrowser) {
			setFloatable(false);
			go.setToolTipText("Go");
			go.setMargin(new java.awt.Insets(0, 0, 0, 0));
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					webBrowser.navigate(location.getText());
				}
			};
			location.addActionListener(l);
			go.addActionListener(l);
		}

		public JTextField getLocationField() {
			return location;
		}

		public JButton getGoButton() {
			return go;
		}
	}
}

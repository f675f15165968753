package chrriis.dj.nativeswing.swtimpl.components;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Stand-in for DJ Native Swing's WebBrowserDecorator: the panel that holds a browser's page view
 * and its bars.
 */
public abstract class WebBrowserDecorator extends JPanel {
	static final long serialVersionUID = 1L;

	public WebBrowserDecorator() {
		super(new BorderLayout());
	}

	abstract void setBarVisible(int bar, boolean visible);

	abstract void setStatus(String text);

	abstract void setLocationText(String location);
}

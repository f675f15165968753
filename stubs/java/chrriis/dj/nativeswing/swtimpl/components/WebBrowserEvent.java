package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventObject;

/**
 * Stand-in for DJ Native Swing's WebBrowserEvent: an event of a JWebBrowser.
 */
public class WebBrowserEvent extends EventObject {
	static final long serialVersionUID = 1L;

	public WebBrowserEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}
}

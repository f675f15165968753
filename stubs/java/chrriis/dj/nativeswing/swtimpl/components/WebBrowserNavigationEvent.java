package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for DJ Native Swing's WebBrowserNavigationEvent (a parameter type of WebBrowserListener).
 */
public class WebBrowserNavigationEvent extends WebBrowserEvent {
	static final long serialVersionUID = 1L;

	public WebBrowserNavigationEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}
}

package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for DJ Native Swing's WebBrowserWindowOpeningEvent (a parameter type of WebBrowserListener).
 */
public class WebBrowserWindowOpeningEvent extends WebBrowserEvent {
	static final long serialVersionUID = 1L;

	public WebBrowserWindowOpeningEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}
}

package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for DJ Native Swing's WebBrowserWindowWillOpenEvent (a parameter type of WebBrowserListener).
 */
public class WebBrowserWindowWillOpenEvent extends WebBrowserEvent {
	static final long serialVersionUID = 1L;

	public WebBrowserWindowWillOpenEvent(JWebBrowser webBrowser) {
		super(webBrowser);
	}
}

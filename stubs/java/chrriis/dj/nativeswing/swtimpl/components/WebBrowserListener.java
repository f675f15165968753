package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for DJ Native Swing's WebBrowserListener: the events a JWebBrowser tells its listeners.
 */
public interface WebBrowserListener extends java.util.EventListener {

	void windowWillOpen(WebBrowserWindowWillOpenEvent e);

	void windowOpening(WebBrowserWindowOpeningEvent e);

	void windowClosing(WebBrowserEvent e);

	void locationChanging(WebBrowserNavigationEvent e);

	void locationChanged(WebBrowserNavigationEvent e);

	void locationChangeCanceled(WebBrowserNavigationEvent e);

	void loadingProgressChanged(WebBrowserEvent e);

	void titleChanged(WebBrowserEvent e);

	void statusChanged(WebBrowserEvent e);

	void commandReceived(WebBrowserCommandEvent e);
}

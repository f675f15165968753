package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for DJ Native Swing's WebBrowserListener: the events a JWebBrowser tells its listeners.
 * locationChanged stays for the program's listener that overrides it; it is never told.
 */
public interface WebBrowserListener extends java.util.EventListener {

	void locationChanged(WebBrowserNavigationEvent e);

	void commandReceived(WebBrowserCommandEvent e);
}

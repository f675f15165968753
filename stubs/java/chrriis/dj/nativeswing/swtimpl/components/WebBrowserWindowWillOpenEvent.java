package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for DJ Native Swing's WebBrowserWindowWillOpenEvent: only a parameter type of the program's
 * listeners; no such event is made.
 */
public class WebBrowserWindowWillOpenEvent {
}

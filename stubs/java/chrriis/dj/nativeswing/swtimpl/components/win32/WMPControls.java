package chrriis.dj.nativeswing.swtimpl.components.win32;

/**
 * Stand-in for DJ Native Swing's WMPControls: the item a JWMediaPlayer was asked to load; stop
 * forgets it.
 */
public class WMPControls {
	String item;

	public void stop() {
		item = null;
	}
}

package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for DJ Native Swing's VLCPlaylist: the item a JVLCPlayer was asked to load; stop
 * forgets it.
 */
public class VLCPlaylist {
	String item;

	public void stop() {
		item = null;
	}
}

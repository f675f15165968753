package chrriis.dj.nativeswing.swtimpl;

/**
 * Stand-in for DJ Native Swing's NativeInterface: the stand-in browser and players are plain Swing
 * components, so there is no native side to start, and these calls do nothing.
 */
public class NativeInterface {

	public static void initialize() {
	}

	public static void open() {
	}

	public static void runEventPump() {
	}
}

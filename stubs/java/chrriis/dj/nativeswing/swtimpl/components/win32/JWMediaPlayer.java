package chrriis.dj.nativeswing.swtimpl.components.win32;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stand-in for DJ Native Swing's JWMediaPlayer (the native Windows Media Player): it keeps and
 * shows the name of what it is asked to load and plays nothing.
 */
public class JWMediaPlayer extends JPanel {
	static final long serialVersionUID = 1L;
	private final JLabel loaded = new JLabel("", JLabel.CENTER);
	private final WMPControls controls = new WMPControls();

	public JWMediaPlayer(Object... options) {
		super(new BorderLayout());
		add(loaded, BorderLayout.CENTER);
	}

	/** An option of the native player; the stand-in has nothing to destroy. */
	public static Object destroyOnFinalization() {
		return "destroyOnFinalization";
	}

	public void load(String resourceLocation) {
		controls.item = resourceLocation;
		loaded.setText(resourceLocation);
	}

	public WMPControls getWMPControls() {
		return controls;
	}
}

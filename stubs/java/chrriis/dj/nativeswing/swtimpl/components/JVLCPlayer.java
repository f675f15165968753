package chrriis.dj.nativeswing.swtimpl.components;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stand-in for DJ Native Swing's JVLCPlayer (a native VLC player): it keeps and shows the name of
 * what it is asked to load and plays nothing.
 */
public class JVLCPlayer extends JPanel {
	static final long serialVersionUID = 1L;
	private final JLabel loaded = new JLabel("", JLabel.CENTER);
	private final VLCPlaylist playlist = new VLCPlaylist();

	public JVLCPlayer() {
		super(new BorderLayout());
		add(loaded, BorderLayout.CENTER);
	}

	public void load(String resourceLocation) {
		playlist.item = resourceLocation;
		loaded.setText(resourceLocation);
	}

	public VLCPlaylist getVLCPlaylist() {
		return playlist;
	}
}

package theme;

import core.UI;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

/**
 * "Create custom Theme": the user picks a primary and a secondary colour; the theme is saved as
 * programFolder/custom.theme and applied as the "Custom" theme.
 */
public class CustomTheme implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		Color primary = JColorChooser.showDialog(UI.frame, "Choose the primary colour",
				NimRODLookAndFeel.getPrimaryControl());
		if (primary == null)
			return;
		Color secondary = JColorChooser.showDialog(UI.frame, "Choose the secondary colour",
				NimRODLookAndFeel.getControl());
		if (secondary == null)
			return;
		try {
			save(new NimRODTheme(primary, secondary));
			new ThemeSelector(-1).actionPerformed(e);
			UI.tem.get(0).setSelected(true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Error while saving theme: " + ex.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Writes the theme in the theme file format to programFolder/custom.theme. */
	static void save(NimRODTheme theme) throws Exception {
		OutputStream out = new FileOutputStream(UI.programFolder + "custom.theme");
		out.write(theme.toString().getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Shows the current look and feel and background image in every window; the background file
	 * may have been rewritten under the same name, so its cached image is dropped first.
	 */
	public static void resetUI() {
		Toolkit.getDefaultToolkit().getImage(UI.programFolder + UI.node.get("BGIMage", "")).flush();
		for (Window w : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(w);
			w.repaint();
		}
	}
}

package theme;

import core.UI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.sf.nimrod.NimRODLookAndFeel;

/**
 * Applies the theme of one Theme menu item and keeps it for the next start.
 */
public class ThemeSelector implements ActionListener {
	int index;

	public ThemeSelector(int index) {
		this.index = index;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// The look and feel's constructor resets the theme, so the theme is set after it.
			NimRODLookAndFeel lf = new NimRODLookAndFeel();
			NimRODLookAndFeel.setCurrentTheme(CustomizedTheme.getTheme(index));
			UIManager.setLookAndFeel(lf);
			UI.node.putInt("Theme", index);
			// As Load Theme does, the feed background follows the theme.
			UI.node.putInt("background_color", NimRODLookAndFeel.getWhite().getRGB());
			CustomTheme.resetUI();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Error while changing theme: " + ex.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}

/*
 * Checks that choosing a theme applies its NimROD colours and saves its index in the preferences,
 * and that the custom theme, index -1, comes from custom.theme in the program folder, or is the
 * default NimROD theme when that file is absent.
 */
package theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.UI;

import java.awt.Color;
import java.io.File;

import javax.swing.UIManager;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import org.junit.Test;

public class ThemeSelectorTest {

	@Test
	public void themeItemAppliesItsColoursAndIsKeptForTheNextStart() throws Exception {
		new ThemeSelector(3).actionPerformed(null); // "Sky Blue"
		assertTrue(UIManager.getLookAndFeel() instanceof NimRODLookAndFeel);
		// Rebuilding each colour from getRGB makes the comparison rest on the RGB value alone.
		assertEquals(new Color(0x5AA0DC), new Color(NimRODLookAndFeel.getPrimaryControl().getRGB()));
		assertEquals(3, UI.node.getInt("Theme", 0));
		assertEquals(NimRODLookAndFeel.getWhite().getRGB(), UI.node.getInt("background_color", 0));
		// the next start reads the saved index back
		assertEquals(CustomizedTheme.getTheme(3).toString(),
				CustomizedTheme.getTheme(UI.node.getInt("Theme", 0)).toString());
	}

	@Test
	public void customThemeIsSavedAndAppliedAndFallsBackToDefaultWithoutFile() throws Exception {
		new File(UI.programFolder).mkdirs();
		File saved = new File(UI.programFolder + "custom.theme");
		// Deleting first makes the fallback check hold whatever an earlier run left.
		saved.delete();
		assertEquals(new NimRODTheme().toString(), CustomizedTheme.getTheme(-1).toString());

		CustomTheme.save(new NimRODTheme(new Color(0xAA2200), new Color(0x2233CC)));
		new ThemeSelector(-1).actionPerformed(null);
		assertEquals(new Color(0xAA2200), new Color(NimRODLookAndFeel.getPrimaryControl().getRGB()));
		assertEquals(-1, UI.node.getInt("Theme", 0));
		// Removing the file again leaves later tests the default theme.
		saved.delete();
	}
}

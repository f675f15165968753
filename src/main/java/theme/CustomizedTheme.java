package theme;

import core.UI;

import java.awt.Color;
import java.io.File;

import net.sf.nimrod.NimRODTheme;

/**
 * The themes of the Theme menu: -1 is the saved custom.theme, 0 the default colours, 1 to 15
 * the named themes (primary and secondary colour each).
 */
public class CustomizedTheme {

	// Desert Sand, Orange Juice, Sky Blue, Hot Pink, Mint Green, Silver, Gold, Steel Blue,
	// Coral Red, Polar White, Deep Blue, Tabaco, Violet Wine, Puma Black, the program's own.
	static final int[][] COLOURS = {
		{0xC8A165, 0xE6D7B8}, {0xF08C1E, 0xF5E1C8}, {0x5AA0DC, 0xD7E6F5}, {0xE6469B, 0xF5D7E6},
		{0x5FC896, 0xD7F0E1}, {0xA0A5AF, 0xDCDEE2}, {0xD2AA2D, 0xF0E6C3}, {0x4682B4, 0xC8D2DC},
		{0xFF6450, 0xF5DCD7}, {0xB4C8DC, 0xF5F8FA}, {0x1E3C8C, 0xB4BED7}, {0x8C5A32, 0xDCCDB9},
		{0x823264, 0xDCC8D7}, {0x505050, 0x3C3C3C}, {0x3C8C46, 0xD2E1C8}};

	/** Any index without a theme gives the default colours. */
	public static NimRODTheme getTheme(int index) {
		if (index == -1) {
			File f = new File(UI.programFolder + "custom.theme");
			if (f.exists())
				return new NimRODTheme(f.toString());
		}
		if (index < 1 || index > COLOURS.length)
			return new NimRODTheme();
		NimRODTheme theme = new NimRODTheme(new Color(COLOURS[index - 1][0]), new Color(COLOURS[index - 1][1]));
		if (index == 14) {
			// Puma Black: light text on dark fields.
			theme.setWhite(new Color(0x2D2D2D));
			theme.setBlack(new Color(0xE6E6E6));
		}
		return theme;
	}
}

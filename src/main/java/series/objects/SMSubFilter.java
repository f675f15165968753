/*
 * Accepts directories and any file whose lower-cased name ends with a subtitle extension.
 */
package series.objects;

import java.io.File;
import java.io.FileFilter;

public class SMSubFilter  implements FileFilter {
	private final String[] okFileExtensions = new String[] { "srt", "ass", "ssa", "sub" };
	@Override
	public boolean accept(File file) {
		for (String extension : okFileExtensions) {
			// The suffix is matched without a dot, so "a.SRT" passes after lower-casing.
			if (file.isDirectory() || file.getName().toLowerCase().endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}

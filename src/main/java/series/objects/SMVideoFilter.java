/*
 * Accepts directories and any file whose lower-cased name ends with one of the listed video
 * extensions.
 */
package series.objects;

import java.io.File;
import java.io.FileFilter;

public class SMVideoFilter  implements FileFilter {

	private final String[] okFileExtensions = new String[] { "avi", "mkv", "mp4", 
		"wmv", "mov", "mpg", "rm", "flv", "3gp" };
	@Override
	public boolean accept(File file) {
		for (String extension : okFileExtensions) {
			// The suffix is matched without a dot, so "show.MP4" passes.
			if (file.isDirectory() || file.getName().toLowerCase().endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
	
}

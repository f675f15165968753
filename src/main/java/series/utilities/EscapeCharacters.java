package series.utilities;

import java.io.File;
import java.net.URI;

/**
 * File-name-safe forms of names and addresses.
 */
public class EscapeCharacters {

	/** The text with every character not allowed in a file name replaced by "_". */
	public static String escape(String text) {
		return text.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_");
	}

	public static URI getFileURI(String path) {
		return new File(path).toURI();
	}
}

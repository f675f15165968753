/*
 * Appends a string and a trailing "<br>" to a file in the program folder, ignoring any failure.
 */
package series.utilities;

import core.UI;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Writer;

public class LoggerWriter {

	public static void write(String s, String filename) {
		try {
			String FILE = UI.programFolder + filename;
			// The true flag opens the file in append mode.
			FileWriter fw = new FileWriter(FILE, true);
			Writer output = new BufferedWriter(fw);
			output.write(s + "<br>");
			output.close();
		} catch (Exception e) {

		}
	}
}

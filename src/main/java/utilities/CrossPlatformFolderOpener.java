/*
 * Opens a folder in the system file manager, choosing the route by the os.name property:
 * rundll32's FileProtocolHandler on Windows, java.awt.Desktop elsewhere. After an error, either
 * route shows a message and then tries to open the folder's file URI through BrowserLauncher. An
 * empty path does nothing.
 */
package utilities;

import java.awt.Desktop;
import java.io.File;

import javax.swing.JOptionPane;

import series.utilities.EscapeCharacters;

public class CrossPlatformFolderOpener {

	public static void openFolder(String folder) {
		// An empty path is ignored; a null path throws NullPointerException here.
		if (!folder.equals("")) {
			String ss = System.getProperty("os.name");
			if (ss.startsWith("Windows")) {
				try {
					File ff = new File(folder);
					// A missing folder is turned into an exception so the same catch shows the
					// dialog and tries the browser fallback.
					if (ff.exists()) {
						Runtime.getRuntime().exec(
								"rundll32 url.dll,FileProtocolHandler "
										+ folder);
					} else {
						throw new Exception(folder + " does not exists");
					}
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null,
							"Error while opening folder: " + e.getMessage(),
							"error", JOptionPane.ERROR_MESSAGE);
					BrowserLauncher.openURL(EscapeCharacters.getFileURI(folder)
							.toString());
				}
			} else {
				Desktop desktop = null;
				try {
					// Without Desktop support nothing is opened and no error is shown.
					if (Desktop.isDesktopSupported()) {
						desktop = Desktop.getDesktop();
						desktop.open(new File(folder));
					}
				} catch (Exception ex) {
					try {
						// If open fails, the file URI is tried with the same Desktop before the
						// dialog and BrowserLauncher.
						desktop.browse(EscapeCharacters.getFileURI(folder));
					} catch (Exception exx) {
						exx.printStackTrace();
						JOptionPane.showMessageDialog(null,
								"Error while opening folder: "
										+ exx.getMessage(), "error",
								JOptionPane.ERROR_MESSAGE);
						BrowserLauncher.openURL(EscapeCharacters
								.getFileURI(folder).toString());
					}
				}
			}
		}
	}
}

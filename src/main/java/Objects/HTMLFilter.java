/*
 * File-chooser filter that shows directories and files whose names end in ".html" in any letter
 * case, described as "HTML file".
 */
package Objects;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class HTMLFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
	    
		if (f.getName().toLowerCase().endsWith(".html") || f.isDirectory()) {			
			return true;
		} else {
			return false;
		}
		 
	}
	 
	// The description of this filter
	@Override
	public String getDescription() {
		return "HTML file";
	}


}

/*
 * File-chooser filter that shows every directory, so the user can browse, plus files whose name
 * ends in .opml in any letter case.
 */
package Objects;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class OPMLFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
    	if (f.getName().toLowerCase().endsWith(".opml") || f.isDirectory()) {
    		return true;
    	}
    	return false;
    }

	@Override
	public String getDescription() {
		return "OPML file";
	}

}

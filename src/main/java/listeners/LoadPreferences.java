/*
 * Loads preferences from an XML file the user picks, replacing the contents of UI.node. The
 * current node is first exported to an in-memory backup; the node is then cleared and the file
 * imported. If the import fails, the node is cleared again, the backup is re-imported and the
 * original exception is rethrown to the outer handler, which shows it in an error dialog.
 */
package listeners;

import core.UI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class LoadPreferences implements ActionListener{
		public void actionPerformed(ActionEvent event){
			try{
				InputStream input;
    			JFileChooser fc = new JFileChooser();
    			fc.setCurrentDirectory(new File(System.getProperty("user.home")));
    			fc.setFileFilter(new FileFilter(){
        			public boolean accept(File f) {
        			    return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();
        			}
				public String getDescription() {
			       		return "XML files";
			    	}
			});
				if (fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION){
        					ByteArrayOutputStream backup=new ByteArrayOutputStream();
        					// Taken before the node is touched, so that a failing import can be
        					// rolled back.
        					UI.node.exportNode(backup);
        					input=new FileInputStream(fc.getSelectedFile());
        					try{
        						UI.node.clear();
        						Preferences.importPreferences(input);
        					}
        					catch(Exception e){
        						UI.node.clear();
        						Preferences.importPreferences(new ByteArrayInputStream(backup.toByteArray()));
        						throw e;
        					}
        					finally{
        						// The chosen file is closed on both the success path and the
        						// rollback path.
        						input.close();
        					}
				}
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(null,"Error while loading preferences: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			}
		}
}

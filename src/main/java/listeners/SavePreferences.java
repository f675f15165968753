/*
 * Writes the UI.node preference subtree to an XML file chosen in a save dialog, in the export
 * format that Preferences.importPreferences reads back when loading.
 */
package listeners;

import core.UI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class SavePreferences implements ActionListener{
		public void actionPerformed(ActionEvent event){
			try{
				OutputStream output;
				JFileChooser fc = new JFileChooser();
    				fc.setFileFilter(new FileFilter(){
					public boolean accept(File f) {
			    			return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();
			    		}
					public String getDescription() {
			       			return "XML files";
					}
			    	});
				fc.setCurrentDirectory(new File(System.getProperty("user.home")));
				if (fc.showSaveDialog(null)==JFileChooser.APPROVE_OPTION){
					String path = fc.getSelectedFile().getPath();
					// .xml is appended only when the chosen name lacks it in any letter case:
					// settings becomes settings.xml, while Settings.XML is kept as is.
					output= new FileOutputStream(path.toLowerCase().endsWith(".xml") ? path : path+".xml");
					// exportNode writes UI.node with its keys and values as XML into the open
					// stream.
					UI.node.exportNode(output);
					output.close();
				}
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

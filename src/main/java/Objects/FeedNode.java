/*
 * Tree node for the bookmark and media trees. It holds an optional URL, orders nodes by display
 * text ignoring case, and builds the path of a cached icon file from preferences in UI.node and
 * UI.programFolder.
 */
package Objects;

import core.UI;

import java.io.File;
import java.net.URL;

import javax.swing.tree.DefaultMutableTreeNode;

import series.utilities.EscapeCharacters;

public class FeedNode extends DefaultMutableTreeNode implements Comparable<FeedNode> {
	
	 static final long serialVersionUID = 43250971215465050L;	
	 
	 private URL address = null;


	 public FeedNode(String no){
		 
		 super(no);
		 		 
	 }
	 
	 
	 public URL getAddress() {
		return address;
	}


	public void setAddress(URL address) {
		this.address = address;
	}



	/**
	 * Uses toString(), which DefaultMutableTreeNode takes from the user object, so "apple" sorts
	 * before "Banana".
	 */
	public int compareTo(FeedNode o) {

		return this.toString().compareToIgnoreCase(o.toString());
	}
	
	
	/**
	 * Returns the icon path if the file exists, otherwise "". An unknown suffix leaves f null, and
	 * a BrowserIcons node without an address throws; both end in the catch and return "". Example:
	 * SeriesIcons with "Horizontal Icons" and default "jpg" gives programFolder +
	 * "SeriesIcons/_iconHR_" + escaped name + ".jpg".
	 */
	public String getIcon(String suffix) {

		String icon = "";
		String subfolder;
		try {

			String extension = "." + UI.node.get("SeriesIconType", "jpg");
			String type = UI.node.get("SeriesTreeMode", "Vertical Icons");

			String prefix = "/_icon_";
			// No separator is added here; each prefix or the "/" below supplies it.
			subfolder = UI.programFolder + suffix;
			File f = null;

			if(suffix.equals("SeriesIcons")){
				
				if (type.equals("Horizontal Icons")) prefix = "/_iconHR_";
				// The "Itasa Icons" mode forces ".png" whatever SeriesIconType says.
				if (type.equals("Itasa Icons")) { extension = ".png"; prefix = "/_iconIT_"; }
				if (type.equals("Banners")) prefix = "/_iconBann_";
				f = new File(subfolder + prefix + (EscapeCharacters.escape(getUserObject().toString()) + extension));
			
			} else if(suffix.equals("BrowserIcons")){ 
				                
				// Browser icons are keyed by the escaped address rather than the node name and
				// always use ".ico".
				f = new File(subfolder + prefix + (EscapeCharacters.escape(getAddress().toString()) + ".ico"));
				
			   } else if(suffix.equals("MoviesIcons")){
				   extension = ".png";
				   f = new File(subfolder+ "/" + (EscapeCharacters.escape(getUserObject().toString()) + extension));
			   }
			  else if(suffix.equals("MusicIcons")){
				  extension = ".png";
				  f = new File(subfolder + "/" + (EscapeCharacters.escape(getUserObject().toString()) + extension)); 
			  }


			if (f.exists()) icon = f.getPath();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return icon;

	}

}

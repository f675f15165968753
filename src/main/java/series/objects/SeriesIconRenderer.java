/*
 * Renders each tree node with an icon chosen by the node's kind, its expansion state and an
 * optional per-node image file, then sets the label text and selection colours from the current
 * NimROD theme. Nodes that do not allow children get their own image file or a bundled series
 * image. The root shows a bundled open or closed image depending on expansion. Other branch nodes
 * try their own image file first and fall back to the bundled open or closed image. Every value
 * passed in must be a FeedNode.
 */
package series.objects;

import Objects.FeedNode;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Icons models into the JTree
 *
 */
public class SeriesIconRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;
	
       /**
        * Return the root object with header icons and the serial objects with differents icons
        */
       @Override
       public Component getTreeCellRendererComponent(JTree tree,
               Object value, boolean sel, boolean expanded, boolean leaf,
               int row, boolean hasFocus) {
    		//Get the default renderer
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The cast sits outside the try block, so a value that is not a FeedNode throws
            // ClassCastException out of the renderer.
            FeedNode nodeObj = (FeedNode) value;
    		// Any exception from here on is printed and the component is still returned, keeping
    		// whatever icon and text the default renderer or earlier steps set.
    		try{
            // An empty string means the node has no image of its own, and the bundled images are
            // used instead.
            String iconimage=nodeObj.getIcon("SeriesIcons");
            if (!nodeObj.getAllowsChildren()) {
            	//Second level leaf
            	if(!iconimage.equals("")){
            		// Any failure while reading or wrapping the file falls back to the bundled
            		// series image, so a missing or unreadable file never leaves the leaf without
            		// an icon.
            		try{
	            		Image img=ImageIO.read(new File(iconimage));
	                    ImageIcon ic=new ImageIcon(img);
	                    setIcon(ic);
            		}catch(Exception f){
            			setIcon(new ImageIcon(getClass().getResource("/TV/series.png")));
            		}
            	}else
                setIcon(new ImageIcon(getClass().getResource("/TV/series.png")));
            } else {
            	// The root never uses a per-node image; only its expansion state picks between the
            	// two bundled series images.
            	if (nodeObj.isRoot()){
            		//Series root
            		if(expanded)
            			setIcon(new ImageIcon(getClass().getResource("/TV/openSeries.png")));
            		else
            			setIcon(new ImageIcon(getClass().getResource("/TV/closeSeries.png")));                
            	} else if (!iconimage.equals("")){
            		//Current TVSerial
            		try{
	            		Image img=ImageIO.read(new File(iconimage));
	                    ImageIcon ic=new ImageIcon(img);
	                    setIcon(ic);
	            	}catch(Exception f){
	            		// On a failed read, a branch node falls back to the same expansion-based
	            		// images it would get with no image of its own.
	            		if(expanded)
	            			setIcon(new ImageIcon(getClass().getResource("/TV/open.png")));
	            		else
	            			setIcon(new ImageIcon(getClass().getResource("/TV/close.png")));
	            	}
            	}else if(expanded)
            		setIcon(new ImageIcon(getClass().getResource("/TV/open.png")));
            	else
            		setIcon(new ImageIcon(getClass().getResource("/TV/close.png")));
            }
            setIconTextGap(10);
            setText(nodeObj.getUserObject().toString());
            setText(nodeObj.getUserObject().toString());
            // Colours are read from the current theme on every call, so a theme change shows up
            // the next time a row is painted.
            NimRODTheme nt= (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();          
            this.setBorderSelectionColor(nt.getPrimaryControl());
            this.setBackgroundSelectionColor(nt.getPrimaryControl());
            this.setBackgroundNonSelectionColor(nt.getPrimaryControlHighlight());
            this.setTextSelectionColor(NimRODLookAndFeel.getBlack());
            this.setTextNonSelectionColor(NimRODLookAndFeel.getBlack());
    		}catch(Exception e){
    			e.printStackTrace();
    		}
            return this;
        }
}//end SeriesIconRenderer

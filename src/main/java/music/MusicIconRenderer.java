/*
 * Draws each node of the music tree with an icon taken from the node's "MusicIcons" image path.
 * Nodes that allow no children (artists) show that image or, if it is empty or can't be read, the
 * general music icon. Nodes that allow children show their image or an open or closed folder icon,
 * chosen by whether they are expanded. The selection and background colors are then taken from the
 * current NimROD theme; any exception is printed and the renderer is still returned.
 */
package music;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class MusicIconRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Every value must be a MusicNode; the cast is outside the try, so any other node type
        // throws from here.
        MusicNode nodeObj = (MusicNode) value;
		try {
            // An empty string means the node has no picture of its own.
            String iconimage = nodeObj.getIcon("MusicIcons");
            // for leafs only we just insert the Artist picture or the general music icon if not available
			if (!nodeObj.getAllowsChildren()) {
				if(!iconimage.equals("")){
					try{
                        // try to load the artist picture
                        Image img = ImageIO.read(new File(iconimage));
						ImageIcon ic = new ImageIcon(img);
						setIcon(ic);
						
					}catch(Exception f){
						f.printStackTrace();
                        setIcon(new javax.swing.ImageIcon(getClass().getResource("/music/musicIMG/music.png")));
					}
				} else {
                    setIcon(new javax.swing.ImageIcon(getClass().getResource("/music/musicIMG/music.png")));
				}
			} else {
				// this is for open/close root nodes
				if(!iconimage.equals("")){
					try{
						Image img = ImageIO.read(new File(iconimage));
						ImageIcon ic = new ImageIcon(img);
						setIcon(ic);
					}catch(Exception f){
						// If the folder image can't be read, the fallback depends on whether the
						// node is expanded.
						if(expanded) {
                            setIcon(new javax.swing.ImageIcon(getClass().getResource("/TV/open.png")));
                        } else {
                            setIcon(new javax.swing.ImageIcon(getClass().getResource("/TV/close.png")));
                        }
					}
				} else {
					if(expanded) {
                        setIcon(new javax.swing.ImageIcon(getClass().getResource("/TV/open.png")));
                    } else {
                        setIcon(new javax.swing.ImageIcon(getClass().getResource("/TV/close.png")));
                    }
				}
			}
			// Leaves 10 pixels between the icon and the node's text.
			setIconTextGap(10);
            setText(nodeObj.getUserObject().toString()); // show the node's text
            setText(nodeObj.getUserObject().toString());

			// The colors are read again on each render, so a theme change shows up the next time
			// the tree repaints; if the current theme is not a NimRODTheme, the cast fails and the
			// catch only prints it.
			NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
			setBorderSelectionColor(nt.getPrimaryControl());
			setBackgroundSelectionColor(nt.getPrimaryControl());
			setBackgroundNonSelectionColor(nt.getPrimaryControlHighlight());
			setTextSelectionColor(NimRODLookAndFeel.getBlack());
			setTextNonSelectionColor(NimRODLookAndFeel.getBlack());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// in any case return this renderer
		return this;
	}
}

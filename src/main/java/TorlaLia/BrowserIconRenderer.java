/*
 * Tree cell renderer for FeedNode trees. A leaf gets its own browser icon, and a folder gets an
 * open or closed folder icon. Each cell is then coloured from the current NimROD theme. Any
 * failure while styling is printed, and the label is still returned.
 */
package TorlaLia;

import Objects.FeedNode;

import net.sf.nimrod.NimRODLookAndFeel;
import net.sf.nimrod.NimRODTheme;
import com.ucware.icontools.IconTools;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BrowserIconRenderer extends DefaultTreeCellRenderer{

	private static final long serialVersionUID = 1L;

	public Component getTreeCellRendererComponent(	JTree tree,	Object value,
	boolean sel, boolean expanded,boolean leaf,int row, boolean hasFocus) 
	{
		super.getTreeCellRendererComponent(tree, value, sel,expanded, leaf,row, hasFocus);

		FeedNode nodeObj = (FeedNode) value;
		try{
			// A leaf here is a node that does not allow children. Its icon path comes from the
			// node's "BrowserIcons" entry, and an empty path shows the bundled browser.png.
			if (nodeObj.getAllowsChildren()==false  ) 
			{
				String iconimage=nodeObj.getIcon("BrowserIcons");
				if(!iconimage.equals(""))
				{
					try
					{
						// ImageIO is tried first. If that throws, IconTools reads the file as an
						// icon container and its first icon is used. If that also fails, the
						// bundled browser.png is shown.
						Image img = ImageIO.read(new File(iconimage));
						ImageIcon ic=new ImageIcon(img);
						setIcon(ic);
					}catch(Exception f){
							try
							{
								Icon[] icons = IconTools.readIcons(new File(iconimage)); 
								Icon ic=icons[0];
								setIcon(ic);
							}catch(Exception g){
								setIcon(new ImageIcon(getClass().getResource("/images/browser.png")));
							}
						}
				}
				else
					setIcon(new ImageIcon(getClass().getResource("/images/browser.png")));
			}
			else 
			{
				if(expanded)
					setIcon(new ImageIcon(getClass().getResource("/images/openMini.png")));
				else
					setIcon(new ImageIcon(getClass().getResource("/images/closeMini.png")));
			}

			setText(nodeObj.getUserObject().toString());
			setText(nodeObj.getUserObject().toString());

			NimRODTheme nt=(NimRODTheme)NimRODLookAndFeel.getCurrentTheme();

			setBorderSelectionColor(nt.getPrimaryControl()); 
			setBackgroundSelectionColor(nt.getPrimaryControl());
			setBackgroundNonSelectionColor(nt.getPrimaryControlHighlight());
			setTextSelectionColor(NimRODLookAndFeel.getBlack());
			setTextNonSelectionColor(NimRODLookAndFeel.getBlack());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return this;
	}	
}

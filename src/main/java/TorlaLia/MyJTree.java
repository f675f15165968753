/*
 * A JTree whose leaf icon depends on the type passed to its constructor, with shared open and
 * closed folder icons. updateUI builds a new renderer each time the look and feel is refreshed.
 */
package TorlaLia;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class MyJTree extends JTree{
	int type=0;
	private static final long serialVersionUID = 1L;

	public MyJTree(int t)
    {
		type=t;
        // JTree's constructor already ran updateUI while type was still 0. This second call
        // applies the icons for the given type.
        updateUI();
    }
    @Override
    public void updateUI() {
    	super.updateUI();
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setClosedIcon(new ImageIcon(getClass().getResource("/images/closeMini.png")));
        renderer.setOpenIcon(new ImageIcon(getClass().getResource("/images/openMini.png")));
        // Only types 1, 2 and 3 call setCellRenderer. Any other type keeps the renderer the look
        // and feel installed.
        switch(type)
        {
        //TV
        case 1:
        {
        	renderer.setLeafIcon(new ImageIcon(getClass().getResource("/TV/tv.png")));
        	setCellRenderer(renderer);
        	break;
        }
        //Top
        case 2:
        {
        	renderer.setLeafIcon(new ImageIcon(getClass().getResource("/images/feedy.png")));
        	setCellRenderer(renderer);
        	break;
        }
        //Left
        case 3:
        {

        	renderer.setLeafIcon(new ImageIcon(getClass().getResource("/images/feedy.png")));
        	setCellRenderer(renderer);
        	break;
        }
        case 4:
        {
        	renderer.setLeafIcon(new ImageIcon(getClass().getResource("/images/browser.png")));
        	break;
        }
        }

    }
}

package movies;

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
 * Shows movies (leaves) with their poster thumbnail from MoviesIcons or the movie icon, and
 * folders with their own icon or the open/closed icons.
 */
public class MoviesIconRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		FeedNode nodeObj = (FeedNode) value;
		try {
			// An empty string means no thumbnail was made for this label.
			String iconimage = nodeObj.getIcon("MoviesIcons");
			String fallback;
			if (!nodeObj.getAllowsChildren()) {
				fallback = "/movies/movieIMG/movie.png";
			} else if (expanded) {
				fallback = "/TV/open.png";
			} else {
				fallback = "/TV/close.png";
			}
			// Read each time (not through the image cache), so a replaced icon file shows at once.
			Image img = null;
			try {
				if (!iconimage.equals("")) img = ImageIO.read(new File(iconimage));
			} catch (Exception f) {
				f.printStackTrace();
			}
			setIcon(img != null ? new ImageIcon(img) : new ImageIcon(getClass().getResource(fallback)));
			setIconTextGap(10);
			setText(nodeObj.getUserObject().toString());

			// If the current theme is not a NimRODTheme, the cast throws and the default colours stay.
			NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
			setBorderSelectionColor(nt.getPrimaryControl());
			setBackgroundSelectionColor(nt.getPrimaryControl());
			setBackgroundNonSelectionColor(nt.getPrimaryControlHighlight());
			setTextSelectionColor(NimRODLookAndFeel.getBlack());
			setTextNonSelectionColor(NimRODLookAndFeel.getBlack());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
}

package games;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows consoles with the console icon, the root with open or closed icons, and games with the
 * look and feel's leaf icon.
 */
public class GamesIconRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		GameNode node = (GameNode) value;
		if (node.getResourceType().equals("console")) {
			setIcon(new ImageIcon(getClass().getResource("/gameIMG/consoleNode.png")));
		} else if (node.isRoot()) {
			setIcon(new ImageIcon(getClass().getResource(expanded ? "/TV/open.png" : "/TV/close.png")));
		}
		return this;
	}
}

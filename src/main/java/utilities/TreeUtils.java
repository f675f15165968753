package utilities;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Saves and restores which rows of a tree are expanded, as row offsets below a given row
 * separated by commas.
 */
public class TreeUtils {

	public static String getExpansionState(JTree tree, int row) {
		TreePath rowPath = tree.getPathForRow(row);
		StringBuilder state = new StringBuilder();
		for (int i = row; i < tree.getRowCount(); i++) {
			TreePath path = tree.getPathForRow(i);
			if (rowPath != null && i > row && !rowPath.isDescendant(path))
				break;
			if (tree.isExpanded(path)) {
				if (state.length() > 0)
					state.append(',');
				state.append(i - row);
			}
		}
		return state.toString();
	}

	public static void restoreExpanstionState(JTree tree, int row, String state) {
		if (state == null || state.trim().isEmpty())
			return;
		for (String offset : state.split(",")) {
			try {
				tree.expandRow(row + Integer.parseInt(offset.trim()));
			} catch (NumberFormatException e) {
			}
		}
	}
}

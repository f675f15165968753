package utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class Sorter {

	/**
	 * Sorts the children of root, and theirs, by name ignoring case. The caller reloads the model.
	 */
	public static void sortTree(DefaultMutableTreeNode root) {
		List<DefaultMutableTreeNode> children = new ArrayList<DefaultMutableTreeNode>();
		for (int i = 0; i < root.getChildCount(); i++)
			children.add((DefaultMutableTreeNode) root.getChildAt(i));
		Collections.sort(children, new Comparator<DefaultMutableTreeNode>() {
			@Override
			public int compare(DefaultMutableTreeNode a, DefaultMutableTreeNode b) {
				return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
			}
		});
		root.removeAllChildren();
		for (MutableTreeNode child : children)
			root.add(child);
		for (DefaultMutableTreeNode child : children)
			sortTree(child);
	}

	/** The list without repeated elements, first occurrences kept in order. */
	public static <T> ArrayList<T> removeDuplicate(ArrayList<T> list) {
		return new ArrayList<T>(new LinkedHashSet<T>(list));
	}
}

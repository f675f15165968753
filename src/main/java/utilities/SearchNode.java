/*
 * Finds leaves of a feed tree whose text contains a search string, ignoring case, and records each
 * match's node and TreePath. checkTree walks the tree breadth-first and uses search for the
 * substring test.
 */
package utilities;

import Objects.FeedNode;
import Objects.NodePath;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreePath;

public class SearchNode {

	/**
	 * Never cleared, so a second checkTree call on the same instance also returns the earlier
	 * matches.
	 */
	ArrayList<NodePath> paths = new ArrayList<NodePath>();

	public ArrayList<NodePath> checkTree(FeedNode nod, String search) {
		search = search.toLowerCase();
		Enumeration<?> e = nod.breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			FeedNode node = (FeedNode) e.nextElement();
			String stringa = node.getUserObject().toString().toLowerCase();
			if (node.isLeaf() && search(stringa, search)) {
				TreePath path = new TreePath(node.getPath());
				NodePath np = new NodePath();
				np.setNode(node);
				np.setPath(path);
				paths.add(np);
			}
		}
		return paths;
	}

	/**
	 * Example: "abc" and "bc" give max 1; i=0 fails on 'a' against 'b', and at i=1 both characters
	 * match, n reaches 0 and the result is true. An empty search string matches at once, and a
	 * longer one makes max negative, giving false.
	 */
	public boolean search(String stringa, String sottostringa) {
		boolean cerca = false;
		int max = stringa.length() - sottostringa.length();
		for (int i = 0; i <= max; i++) {
			int n = sottostringa.length();
			int j = i;
			int k = 0;
			do {
				if (n-- == 0) {
					cerca = true;
					return cerca;
				}
			} while (stringa.charAt(j++) == sottostringa.charAt(k++));
		}
		return cerca;
	}
}

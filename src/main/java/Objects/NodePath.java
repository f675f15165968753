/*
 * Pairs a tree path with a FeedNode so both can be passed around together; each starts as null.
 */
package Objects;

import javax.swing.tree.TreePath;

public class NodePath {
	TreePath path=null;

	public TreePath getPath() {
		return path;
	}

	public void setPath(TreePath path) {
		this.path = path;
	}

	public FeedNode getNode() {
		return node;
	}

	public void setNode(FeedNode node) {
		this.node = node;
	}

	FeedNode node=null;

}

/*
 * Builds a read-only feed tree (type 2 icons) for a given model, with single selection and no drag
 * or editing. A null model gives a plain tree on a default "Feeds" root. getContent wraps the
 * current tree in a new scroll pane on each call.
 */
package TorlaLia;

import Objects.FeedNode;

import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class TopTree {

	FeedNode root_tree=new FeedNode("Feeds");
	DefaultTreeModel model=null;
	MyJTree tree=null;
	public JScrollPane getContent()
	{
		return new JScrollPane(tree);
	}
	public MyJTree getTree() {
		return tree;
	}
	public DefaultTreeModel getModel() {
		return model;
	}
	public void setModel(DefaultTreeModel mod) {
		if(mod!=null){
			model=mod;
			// Leaves are decided by getAllowsChildren, so empty folders still show as folders.
			model.setAsksAllowsChildren(true);
		tree=new MyJTree(2);
		tree.setModel(model);
		tree.setDragEnabled(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setEditable(false);
		}
		else
		{
			model=new DefaultTreeModel(root_tree);
			tree=new MyJTree(2);
			tree.setModel(model);
		}
	}
}

/*
 * Builds and holds the editable feed tree (type 3 icons). Given a model, the tree gets drag and
 * drop through TreeTransferHandler and renaming through a shared DefaultCellEditor, whose
 * ModifiedCellEditorListener saves to "reg.dat". Given null, it gets a plain tree on a default
 * "Feeds" root. setModel must run before getTree or getContent return a tree. expandTree and
 * collapseTree walk the model and open or close each folder row.
 */
package TorlaLia;

import Objects.FeedNode;

import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class RSSTree {

	FeedNode root_tree=new FeedNode("Feeds");
	DefaultTreeModel model=null;
	MyJTree tree=null;
	final DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
	ModifiedCellEditorListener mcl;
	public JScrollPane getContent()
	{
		// Each call wraps the current tree in a new scroll pane.
		return new JScrollPane(tree);
	}
	public MyJTree getTree() {
		return tree;
	}
	public void setTree(MyJTree t) {
		tree = t;
	}
	public DefaultTreeModel getModel() {
		return model;
	}
	public void setModel(DefaultTreeModel mod) {
		if(mod!=null){
		
			model=mod;
			// Leaves are decided by getAllowsChildren, so an empty folder still shows as a folder.
			model.setAsksAllowsChildren(true);
		tree=new MyJTree(3);
		

		tree.setModel(model);

		tree.setDragEnabled(true);
		tree.setDropMode(DropMode.ON_OR_INSERT);
		tree.setTransferHandler(new TreeTransferHandler(model,"reg.dat"));
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setEditable(true);
		tree.setToggleClickCount(2);
		tree.setShowsRootHandles(false);
		// Ten clicks are needed before the editor starts, so ordinary clicks toggle folders (two
		// clicks) rather than begin a rename.
		editor.setClickCountToStart(10);
		mcl=new ModifiedCellEditorListener(model,editor,tree,"reg.dat");
		
		editor.addCellEditorListener(mcl);
		tree.setCellEditor(editor);
		}
		else{model=new DefaultTreeModel(root_tree);
		tree=new MyJTree(3);
		tree.setModel(model);
		
		}
	}
	public ModifiedCellEditorListener getCellEditorListener()
	{
		return mcl;
	}
	public void expandTree(JTree tree)
	{
		FeedNode root = (FeedNode)tree.getModel().getRoot();
		// Breadth-first order expands each parent before its children. getRowForPath returns -1
		// for a path that is not visible, so children are looked up only after their parent is
		// open.
		Enumeration e =root.breadthFirstEnumeration();
		while(e.hasMoreElements()){
			FeedNode node = (FeedNode)e.nextElement();
			if(node.isLeaf()){
				continue;
			}
			int row = tree.getRowForPath(new TreePath(node.getPath()));
			tree.expandRow(row);
		}
	}
	public void collapseTree(JTree tree)
	{
		FeedNode root = (FeedNode)tree.getModel().getRoot();
		// Depth-first order reaches children before their parents, so each row is collapsed while
		// it is still visible. The root is skipped so the top level stays shown.
		Enumeration e =root.depthFirstEnumeration();
		while(e.hasMoreElements()){
			FeedNode node = (FeedNode)e.nextElement();
			if(node.isRoot()||node.isLeaf()){
				continue;
			}
			int row = tree.getRowForPath(new TreePath(node.getPath()));
			tree.collapseRow(row);
		}
	}
}

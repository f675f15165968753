/*
 * Builds and holds the bookmarks tree view. Given a model, setModel creates a MyJTree with
 * drag-and-drop, discontiguous selection and in-place renaming, each saving to "fav.dat". Given
 * null, it creates a bare tree over an empty "Bookmarks" root. getContent and getTree need
 * setModel to have run first.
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

public class FavouritesTree
{
	FeedNode root_tree=new FeedNode("Bookmarks");
	DefaultTreeModel model=null;
	MyJTree tree;
	final DefaultCellEditor editor=new DefaultCellEditor(new JTextField());
	ModifiedCellEditorListener mcl;
	
	public JScrollPane getContent()
	{
		return new JScrollPane(tree);
	}
	
	public MyJTree getTree()
	{
		return tree;
	}
	
	public void setTree(MyJTree t)
	{
		tree=t;
	}
	
	public DefaultTreeModel getModel()
	{
		return model;
	}
	
	public void setModel(DefaultTreeModel mod)
	{
		if(mod!=null)
		{
			model=mod;
			// Folder status then comes from getAllowsChildren rather than from having children, so
			// empty folders still show as folders.
			model.setAsksAllowsChildren(true);
			tree=new MyJTree(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

			tree.setModel(model);		
			tree.setDragEnabled(true);
			tree.setDropMode(DropMode.ON_OR_INSERT);
			tree.setTransferHandler(new TreeTransferHandler(model,"fav.dat"));
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			tree.setEditable(true);
			
			// A double-click toggles a folder, while the editor needs ten clicks, so ordinary
			// double-clicks expand the folder rather than start a rename.
			tree.setToggleClickCount(2);
			tree.setShowsRootHandles(false);
			editor.setClickCountToStart(10);
			mcl=new ModifiedCellEditorListener(model,editor,tree,"fav.dat");
			editor.addCellEditorListener(mcl);
			tree.setCellEditor(editor);
		}
		else
		{
			model=new DefaultTreeModel(root_tree);
			tree=new MyJTree(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

			tree.setModel(model);			
		}
	}
	
	public ModifiedCellEditorListener getCellEditorListener()
	{
		return mcl;
	}
	
	public void expandTree(JTree tree){
		FeedNode root = (FeedNode)tree.getModel().getRoot();
		// Breadth-first order expands parents before children, so each child's row already exists
		// when it is looked up.
		Enumeration e = root.breadthFirstEnumeration();
		while(e.hasMoreElements()){
			FeedNode node = (FeedNode)e.nextElement();
			if(node.isLeaf()) continue;
			int row = tree.getRowForPath(new TreePath(node.getPath()));
			tree.expandRow(row);            
		}
	}
	
	public void collapseTree(JTree tree){
		FeedNode root = (FeedNode)tree.getModel().getRoot();
		// Depth-first order reaches children before parents, so inner folders close while their
		// rows are still visible. The root is skipped.
		Enumeration e = root.depthFirstEnumeration();
		while(e.hasMoreElements()){
			FeedNode node = (FeedNode) e.nextElement();
			if(node.isRoot()) continue;
			if(node.isLeaf()) continue;
			int row = tree.getRowForPath(new TreePath(node.getPath()));
			tree.collapseRow(row);
		}
	}
}

package TorlaLia;

import utilities.FeedManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Moves the selected nodes of a tree onto a folder or between nodes of the same tree, then saves
 * the tree to its file in the program folder.
 */
public class TreeTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;
	// A local flavor: the drop gets the dragged nodes themselves, not serialized copies.
	static final DataFlavor NODES_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\""
			+ DefaultMutableTreeNode[].class.getName() + "\"", "Tree nodes");
	DefaultTreeModel model;
	String datfile;

	public TreeTransferHandler(DefaultTreeModel model, String datfile)
	{
		this.model=model;
		this.datfile=datfile;
	}

	public int getSourceActions(JComponent c)
	{
		return MOVE;
	}

	protected Transferable createTransferable(JComponent c)
	{
		TreePath[] paths=((JTree)c).getSelectionPaths();
		if(paths==null)
			return null;
		// A node whose ancestor is also selected moves with that ancestor.
		List<DefaultMutableTreeNode> nodes=new ArrayList<DefaultMutableTreeNode>();
		for(TreePath p:paths)
		{
			DefaultMutableTreeNode n=(DefaultMutableTreeNode)p.getLastPathComponent();
			boolean inside=false;
			for(TreePath q:paths)
				if(q!=p && q.isDescendant(p))
					inside=true;
			if(!inside && !n.isRoot())
				nodes.add(n);
		}
		if(nodes.isEmpty())
			return null;
		final DefaultMutableTreeNode[] moved=nodes.toArray(new DefaultMutableTreeNode[0]);
		return new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors(){return new DataFlavor[]{NODES_FLAVOR};}
			public boolean isDataFlavorSupported(DataFlavor f){return NODES_FLAVOR.equals(f);}
			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException
			{
				if(!isDataFlavorSupported(f))
					throw new UnsupportedFlavorException(f);
				return moved;
			}
		};
	}

	public boolean canImport(TransferSupport support)
	{
		if(!support.isDrop() || !support.isDataFlavorSupported(NODES_FLAVOR))
			return false;
		JTree.DropLocation dl=(JTree.DropLocation)support.getDropLocation();
		if(dl.getPath()==null)
			return false;
		DefaultMutableTreeNode target=(DefaultMutableTreeNode)dl.getPath().getLastPathComponent();
		// Dropped on a node (not between two), the node must be a folder.
		if(dl.getChildIndex()==-1 && !target.getAllowsChildren())
			return false;
		try
		{
			for(DefaultMutableTreeNode n:(DefaultMutableTreeNode[])support.getTransferable().getTransferData(NODES_FLAVOR))
				if(n==target || n.isNodeDescendant(target))
					return false;
		}catch(Exception e){
			// The data is not readable before the drop on some platforms: checked again on import.
		}
		return true;
	}

	public boolean importData(TransferSupport support)
	{
		if(!canImport(support))
			return false;
		JTree.DropLocation dl=(JTree.DropLocation)support.getDropLocation();
		DefaultMutableTreeNode parent=(DefaultMutableTreeNode)dl.getPath().getLastPathComponent();
		try
		{
			return move((DefaultMutableTreeNode[])support.getTransferable().getTransferData(NODES_FLAVOR),parent,dl.getChildIndex());
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Moves the nodes under parent at index (-1: at the end) and saves the tree. False, and
	 * nothing moved, when parent is one of the nodes or lies inside one.
	 */
	public boolean move(DefaultMutableTreeNode[] nodes,DefaultMutableTreeNode parent,int index)
	{
		for(DefaultMutableTreeNode n:nodes)
			if(n==parent || n.isNodeDescendant(parent))
				return false;
		if(index<0)
			index=parent.getChildCount();
		for(DefaultMutableTreeNode n:nodes)
		{
			// Nodes taken out above the drop point shift it up by one.
			if(n.getParent()==parent && parent.getIndex(n)<index)
				index--;
			model.removeNodeFromParent(n);
		}
		for(DefaultMutableTreeNode n:nodes)
			model.insertNodeInto(n,parent,index++);
		FeedManager.saveFeeds(model,datfile);
		return true;
	}
}

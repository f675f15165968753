/*
 * Validates a rename when tree cell editing stops. It either reverts the node to its old name with
 * a message, or stores the new name and writes the whole model with FeedManager.saveFeeds to the
 * file given at construction. setNode must be called before editing ends, to record the node being
 * edited and its previous name.
 */
package TorlaLia;

import Objects.FeedNode;

import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import utilities.FeedManager;

public class ModifiedCellEditorListener implements  CellEditorListener
{

	/**
	 * This default editor is replaced by the one passed to the constructor.
	 */
	DefaultCellEditor editor=new DefaultCellEditor(new JTextField());
	DefaultTreeModel model;
	JTree tree;
	String name="";
	String datfile="";
	FeedNode nodo;
	public ModifiedCellEditorListener(DefaultTreeModel d,DefaultCellEditor e,JTree t,String dest) {
		editor=e;model=d;
		tree=t;
		datfile=dest;
	}
	public void setNode(FeedNode n,String na)
	{
		nodo=n;
		name=na;
	}
	public void editingCanceled(ChangeEvent e) {
	}
	public void editingStopped(ChangeEvent e) 
	{
		try
		{
			FeedNode nodor=(FeedNode)model.getRoot();
			// Breadth-first from the root, so every node in the model is compared.
			Enumeration<?> en =nodor.breadthFirstEnumeration();
			boolean error=false;
			while(en.hasMoreElements()){
				FeedNode node=(FeedNode)en.nextElement();
				// another feed (leaf) with a different address already uses the new name
				if(!node.isRoot()&&editor.getCellEditorValue().equals(node.getUserObject().toString())&&!editor.getCellEditorValue().equals(name)&& !node.getAllowsChildren()&& !nodo.getAllowsChildren()&& !node.getAddress().toString().equals(nodo.getAddress().toString()))
				{
					TreePath path2 = new TreePath(node.getPath());
					tree.setSelectionPath (path2 );
					tree.scrollPathToVisible(path2);
					error=true;
					// Puts the old name back and reloads the node so the tree shows it. The loop
					// stops at the first clash.
					nodo.setUserObject(name);
					model.reload(nodo);
					JOptionPane.showMessageDialog(null,"Feed Already Existing");
					break;
				}

			}
			// Folders, unchanged names and names used only at the same address always reach this
			// branch and are saved.
			if(!error)
			{
				nodo.setUserObject(editor.getCellEditorValue());
				FeedManager.saveFeeds(model, datfile);
			}
		}
		catch(Exception f)
		{
			JOptionPane.showMessageDialog(null,f.getStackTrace());
		}
	}
}

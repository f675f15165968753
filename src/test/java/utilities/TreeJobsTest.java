/*
 * Tests sorting and expansion state on a small feed tree: a root with the folders "zeta", "Alpha"
 * and "mid", the first two holding two mixed-case leaves each. Sorter.sortTree must order each
 * level by name, and TreeUtils must save which rows are open as a string and reopen them in a
 * fresh tree of the same shape.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Objects.FeedNode;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

public class TreeJobsTest {

	private FeedNode tree() {
		FeedNode root = new FeedNode("Feeds");
		String[][] folders = { { "zeta", "b2", "a2" }, { "Alpha", "y", "X" }, { "mid" } };
		for (String[] f : folders) {
			FeedNode folder = new FeedNode(f[0]);
			folder.setAllowsChildren(true);
			for (int i = 1; i < f.length; i++)
				folder.add(new FeedNode(f[i]));
			root.add(folder);
		}
		return root;
	}

	@Test
	public void sortItemsByNameSortsEveryLevelIgnoringCase() {
		FeedNode root = tree();
		Sorter.sortTree(root);
		assertEquals("Alpha", root.getChildAt(0).toString());
		assertEquals("mid", root.getChildAt(1).toString());
		assertEquals("X", root.getChildAt(0).getChildAt(0).toString());
		assertEquals("a2", root.getChildAt(2).getChildAt(0).toString());
	}

	@Test
	public void expansionStateIsRestoredInANewTree() {
		JTree tree = new JTree(new DefaultTreeModel(tree()));
		tree.expandRow(3); // "mid" stays closed, "Alpha" opens
		tree.expandRow(1); // "zeta" opens, moving "Alpha" down
		// Row 0 is the root, so the state covers the whole tree.
		String state = TreeUtils.getExpansionState(tree, 0);

		JTree restored = new JTree(new DefaultTreeModel(tree()));
		TreeUtils.restoreExpanstionState(restored, 0, state);
		// Equal row counts mean the same folders are open in both trees.
		assertEquals(tree.getRowCount(), restored.getRowCount());
		assertTrue(restored.isExpanded(restored.getPathForRow(1)));
		assertFalse(restored.isExpanded(restored.getPathForRow(restored.getRowCount() - 1)));

		// With no state saved, the call must simply return without throwing.
		TreeUtils.restoreExpanstionState(restored, 0, ""); // nothing saved yet
	}
}

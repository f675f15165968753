/*
 * Checks TreeTransferHandler.move on a small tree of folders and feeds: the move's result, the
 * tree file read back by FeedManager, reordering inside one folder, and the refusal to drop a
 * folder into its own content.
 */
package TorlaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Objects.FeedNode;
import core.UI;
import utilities.FeedManager;

import java.io.File;

import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

public class TreeTransferHandlerTest {

	private FeedNode folder(FeedNode parent, String name) {
		FeedNode n = new FeedNode(name);
		n.setAllowsChildren(true);
		if (parent != null)
			parent.add(n);
		return n;
	}

	@Test
	public void dropMovesNodesAndSavesTheTreeFile() {
		new File(UI.programFolder).mkdirs();
		FeedNode root = folder(null, "Feeds");
		FeedNode news = folder(root, "News");
		FeedNode tech = folder(root, "Tech");
		FeedNode a = new FeedNode("a");
		FeedNode b = new FeedNode("b");
		news.add(a);
		news.add(b);
		DefaultTreeModel model = new DefaultTreeModel(root);
		TreeTransferHandler handler = new TreeTransferHandler(model, "dnd-test.dat");

		// Index -1 appends a and b in their order; afterwards News (child 0) is empty and Tech
		// (child 1) holds a, then b.
		assertEquals(true, handler.move(new FeedNode[] { a, b }, tech, -1));
		FeedNode loadedRoot = (FeedNode) FeedManager.loadFeeds("dnd-test.dat").getRoot();
		assertEquals(0, loadedRoot.getChildAt(0).getChildCount());
		assertEquals("a", loadedRoot.getChildAt(1).getChildAt(0).toString());
		assertEquals("b", loadedRoot.getChildAt(1).getChildAt(1).toString());

		// reorder inside one folder: b dropped before a
		handler.move(new FeedNode[] { b }, tech, 0);
		assertEquals("b", tech.getChildAt(0).toString());

		// a folder cannot go into itself or its own content
		tech.add(news);
		// News now sits under tech, so dropping tech into news must return false and leave news
		// where it was.
		assertFalse(handler.move(new FeedNode[] { tech }, news, 0));
		assertEquals(tech, news.getParent());
	}
}

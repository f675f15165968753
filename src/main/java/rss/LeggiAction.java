/*
 * Opens a feed page on its own thread when clicked. Outside refresh and UI.code mode, the clicked
 * tree leaf supplies the address and name; otherwise the current browser panel does. The static
 * leggiok flag gates every click. The splitted_view preference picks BrowserView or SplittedView.
 */
package rss;

import Objects.BrowserUtilities;
import Objects.FeedNode;

import core.UI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class LeggiAction extends MouseAdapter {
	private boolean refresh = false;
	private int index = 0;
	public static boolean leggiok = true;
	URL url = null;


	public LeggiAction(boolean t) {
		refresh = t;
		// The tab index is read when the action is built, not at click time; the no-argument
		// constructor leaves it 0.
		index = UI.tabbedPane.getSelectedIndex();
	}
	public LeggiAction(){}


	public void mouseClicked(MouseEvent e) {

		try {
			if(leggiok){

				String feed_name="";

				boolean ok = false;

				if(!refresh && !UI.code){


					TreePath path = RSSTab.tree.getPathForLocation(e.getX(), e.getY());
					// A click off any row clears the tree selection and stops.
					if (path == null) {
						RSSTab.tree.setSelectionPath(null);
						return;
					}

					FeedNode selectedNode = (FeedNode) path.getLastPathComponent();

					if(selectedNode.getAllowsChildren())
						return;


					if (((e.getClickCount() == 1) && ((e.getButton() == MouseEvent.BUTTON1)))) {

						url = selectedNode.getAddress();
						feed_name = selectedNode.getUserObject().toString();
						ok = true;
					}

				}

				else{

					try{

						feed_name = BrowserUtilities.getBrowserPanel().getCompleteName();
						url = BrowserUtilities.getBrowserPanel().getUrl();
						ok = true;

						// A missing address, or any failure reading the panel, leaves ok false, so
						// nothing opens.
						if(url==null)
							ok = false;

					}catch(Exception err){
						ok=false;
					}

				}

				if(ok){

					String complete_name = feed_name;

					// Long names are shortened for display: a 25-character name keeps its first 20
					// characters plus "..", while complete_name keeps the full text.
					if(feed_name.length() > 20)
						feed_name = feed_name.substring(0,20)+"..";

					if(!UI.node.getBoolean("splitted_view", false)){

						BrowserView bw = new BrowserView(feed_name, complete_name, url, UI.code, refresh, index);

						bw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

							public void uncaughtException(Thread t, Throwable e) {

								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						});

						bw.start();

					}
					else{

						int sorting = 0;

						if(UI.sorter.isSelected()) sorting = 1;
						else if(UI.sorter3.isSelected()) sorting = 2;

						SplittedView sw = new SplittedView(feed_name, complete_name, url, UI.code, refresh, sorting,index);

						sw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

							public void uncaughtException(Thread t, Throwable e) {

								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						});

						sw.start();

					}

					UI.code = false;

					// UI.code was just cleared, so this test reduces to !refresh, and only tree
					// clicks are recorded as visits.
					if(!refresh && !UI.code){
						UI.vc.addVisit(complete_name, url.toString());
					}
				}
			}
		}catch (Exception err) {

			JOptionPane.showMessageDialog(null,"Reading error: " + err.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		}

	}
}

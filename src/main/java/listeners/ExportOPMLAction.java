/*
 * Exports the feed tree as an OPML 1.1 file. actionPerformed picks the tree to export, asks for a
 * target file, and writes the opml, head and body elements with a StAX writer. insertNode fills
 * body by recursing through the tree through the shared writer field, which must be open before it
 * is called. The outcome is reported in a dialog.
 */
package listeners;

import Objects.FeedNode;
import Objects.OPMLFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import rss.RSSTab;

import utilities.FeedManager;

public class ExportOPMLAction implements ActionListener {

    /**
     * The model passed to the constructor is replaced at the start of every export, before it is
     * used.
     */
    private DefaultTreeModel model = null;
    /**
     * Shared between actionPerformed and insertNode; it is created anew for each export.
     */
    XMLStreamWriter writer = null;

    public ExportOPMLAction(DefaultTreeModel treeModel) {
        model = treeModel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // The feeds tree shown, or the saved one when the Feeds tab was never built.
            model = RSSTab.model != null ? RSSTab.model : FeedManager.loadFeeds("reg.dat");
            JFileChooser fc = new JFileChooser();
            fc.setCurrentDirectory(new File(System.getProperty("user.home")));
            fc.setFileFilter(new OPMLFilter());
            int returnVal = fc.showSaveDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();

                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                // ".opml" is appended unless the chosen name already ends with it.
                String path = f.getPath();
                // The suffix check ignores case, so "feeds.OPML" is kept as is.
                FileOutputStream out = new FileOutputStream(path.toLowerCase().endsWith(".opml") ? path : path + ".opml");
                try {
                writer = factory.createXMLStreamWriter(out, "UTF-8");
                writer.writeStartDocument();
                writer.writeStartElement("opml");
                writer.writeAttribute("version", "1.1");
                // The head holds an empty title and an empty dateCreated element.
                writer.writeStartElement("head");
                writer.writeStartElement("title");
                writer.writeEndElement();
                writer.writeStartElement("dateCreated");
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeStartElement("body");
                FeedNode root = (FeedNode) model.getRoot();
                insertNode(root);
                writer.writeEndElement();
                writer.writeEndElement();
                writer.writeEndDocument();
                // Closing an XMLStreamWriter doesn't close the underlying stream, which is why the
                // finally block closes out.
                writer.close();
                } finally {
                    // An exception partway through still closes the file, leaving whatever was
                    // written so far.
                    out.close();
                }
                JOptionPane.showMessageDialog(null, "feeds succesfully exported", "info", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, 
                    "Error while exporting feeds: " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Feeds and bookmarks become an outline with text, title, xmlUrl and htmlUrl, both URLs set to the node
     * address. Folders, empty ones too, become an outline with only text, wrapping their children.
     */
    public void insertNode(FeedNode root) throws Exception {
        for (int i = 0; i < root.getChildCount(); i++) {
            FeedNode node = (FeedNode) root.getChildAt(i);
            if (!node.getAllowsChildren()) {
                writer.writeStartElement("outline");
                writer.writeAttribute("text", node.getUserObject().toString());
                writer.writeAttribute("title", node.getUserObject().toString());
                writer.writeAttribute("xmlUrl", node.getAddress().toString());
                writer.writeAttribute("htmlUrl", node.getAddress().toString());
                writer.writeEndElement();
            } else {
                writer.writeStartElement("outline");
                writer.writeAttribute("text",node.getUserObject().toString());   
                insertNode(node);
                writer.writeEndElement();
            }
        }

    }
}

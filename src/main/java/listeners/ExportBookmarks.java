/*
 * Exports a bookmark tree to an HTML file in the Netscape bookmark format. actionPerformed asks
 * for a target file and writes the header and one top-level folder heading. insertNode then walks
 * the model recursively, appending to the shared StringBuilder, and the complete text is written
 * in one go as UTF-8. Success and failure are both reported in dialogs.
 */
package listeners;

import Objects.FeedNode;
import Objects.HTMLFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

public class ExportBookmarks implements ActionListener {


    /**
     * Buffer shared with insertNode; it is cleared at the start of each export so repeated exports
     * don't pile up.
     */
    StringBuilder sb = new StringBuilder();
    private DefaultTreeModel model=null;
    public ExportBookmarks(DefaultTreeModel treeModel){
     model  = treeModel;
  }

    @Override
    public void actionPerformed(ActionEvent event) {
        try{
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File(System.getProperty("user.home")));
                fc.setFileFilter(new HTMLFilter());
                int returnVal = fc.showSaveDialog(null);
                if (returnVal == JFileChooser.APPROVE_OPTION){
                File f = fc.getSelectedFile();
                   // ".html" is appended unless the chosen name already ends with it.
                   String path = f.getPath();
                   // The suffix check ignores case, so "list.HTML" is kept as is; the UTF-8 writer
                   // matches the charset declared in the META line.
                   BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path.toLowerCase().endsWith(".html") ? path : path+".html"),"UTF-8"));
                   try {
                    sb.setLength(0);
                    sb.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>");
                    sb.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">");
                    sb.append("<TITLE>Bookmarks</TITLE>");
                    sb.append("<H1>Bookmarks</H1>");
                    sb.append("<DL><p>");
                    // A fixed folder heading wraps every exported node; the root's own name is not
                    // written.
                    sb.append("<DT><H3>Barra dei Preferiti</H3>");
                    sb.append("<DL><p>");
                    FeedNode root = (FeedNode) model.getRoot();
                    // If the walk throws, for example on a leaf with no address, nothing from sb
                    // is written, and the already-created file is closed empty.
                    insertNode(root);
                    sb.append("</DL><p>");
                    sb.append("</DL><p>");
                    output.write(sb.toString());
                   } finally {
                    output.close();
                   }
                    JOptionPane.showMessageDialog(null, "bookmarks succesfully exported","info", JOptionPane.INFORMATION_MESSAGE);
                }
        }catch(Exception e){JOptionPane.showMessageDialog(null, "Error while exporting bookmarks: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
    }


    /**
     * Replaces the five HTML-special characters with entities so names and addresses can't break
     * the markup: "A & <B>" becomes "A &amp; &lt;B&gt;".
     */
    private static String escape(String s){
        StringBuilder out = new StringBuilder();
        for(char c : s.toCharArray()){
            switch(c){
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Depth-first, in child order. node.getAllowsChildren() decides folder versus link. Folders become an H3
     * heading followed by a nested DL.
     */
    public void insertNode(FeedNode root) throws Exception{
        for(int i=0;i<root.getChildCount();i++){
        FeedNode node  = (FeedNode)root.getChildAt(i);
        // A leaf becomes a link whose HREF is the escaped address and whose text is the escaped
        // node name.
        if(!node.getAllowsChildren()) sb.append("<DT><A HREF=\""+escape(node.getAddress().toString())+"\">"+escape(node.getUserObject().toString())+"</A>");
        else {
            sb.append("<DT><H3>"+escape(node.getUserObject().toString())+"</H3>");
            sb.append("<DL><p>");
            insertNode(node);
            sb.append("</DL><p>");
        }
        }


    }
    
}

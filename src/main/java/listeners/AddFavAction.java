/*
 * Adds a web address as a bookmark in the favourites tree shared through FavouritesBar's static
 * model and tree. Add first normalises the address and rejects an empty or "about:blank" one. It
 * then walks the tree breadth-first, and a leaf with the same address is selected and shown
 * instead of adding a duplicate. Otherwise, when a name is given, it tries to cache the site's
 * /favicon.ico under a BrowserIcons folder in the program folder. It then inserts a leaf under the
 * selected folder (or the root), saves the tree to fav.dat and brings the Bookmarks tab forward.
 */
package listeners;

import Objects.FavouritesBar;
import Objects.FeedNode;

import com.ucware.icontools.IconTools;

import core.UI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import series.utilities.EscapeCharacters;

import utilities.FeedManager;
import utilities.ImageUtils;

public class AddFavAction  {
    


    
    /**
     * Reports every failure in a dialog and throws nothing to the caller; with a null feed_name
     * the address is checked but nothing is added and no message is shown.
     */
    public void Add(String indirizzo,String feed_name) {
        boolean error = false;
       

        try {
            if (!indirizzo.equals("") && !indirizzo.equals("about:blank")) {
                try {
                    if (!indirizzo.startsWith("http://") && !indirizzo.startsWith("https://")) indirizzo = "http://"+indirizzo;
                    // With the bookmarks bar hidden its tree was never loaded: the saved bookmarks
                    // are loaded first, so they are kept when the new one is saved.
                    DefaultTreeModel saved = UI.node.getBoolean("fav_bar", true) ? null : FeedManager.loadFeeds("fav.dat");
                    if (saved != null) {
                        FavouritesBar.model = saved;
                        FavouritesBar.tree.clearSelection();
                    }
                    FeedNode nodo = (FeedNode) FavouritesBar.model.getRoot();
                    Enumeration e = nodo.breadthFirstEnumeration();
                    while (e.hasMoreElements()) {
                        FeedNode node = (FeedNode) e.nextElement();
                        // Only leaves are compared; folders and the root fall into the empty
                        // branch and are skipped.
                        if (node.getAllowsChildren() || node.isRoot());
                        else if (indirizzo.equals(node.getAddress().toString())) {
                            TreePath path = new TreePath(node.getPath());
                            FavouritesBar.tree.setSelectionPath(path);
                            FavouritesBar.tree.scrollPathToVisible(path);
                            for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
                                if ("Bookmarks".equals(UI.tabbedBar.getToolTipTextAt(i)))
                                UI.tabbedBar.setSelectedIndex(i);
                            }
                            JOptionPane.showMessageDialog(null, "Website Already Existing");
                            error = true;
                             return;
                        }
                    }//fine while di ricerca
                } catch (Exception er) {
                    er.printStackTrace();
                    
                    
                    JOptionPane.showMessageDialog(null, "Not a valid website", "error", JOptionPane.ERROR_MESSAGE);
                    error = true;
                }
            } else {
                error = true;
                JOptionPane.showMessageDialog(null, "Not a valid address");

            }

            if (!error) {
                // error is reset at the top and nothing inside sets it again, so the body runs
                // once per call.
                do {
                    error = false;
                    if (feed_name != null) {
                        // The icon download is best-effort: any failure here is only printed, and
                        // the bookmark is still created below.
                        try{
                        String subfolder2= UI.programFolder+"BrowserIcons";
                        File ft = new File(subfolder2);
                        if (!ft.exists()) ft.mkdir();
                       // The file name comes from the escaped address, so each address maps to one
                       // cached icon file, and an existing file skips the download.
                       String iconpath = subfolder2+"/_icon_"+EscapeCharacters.escape(indirizzo)+".ico";
                       File f2 = new File(iconpath);

                         if (!f2.exists()){  //controlla che non esista ancora
                         String favicon_addresss = new URL(new URL(indirizzo), "/favicon.ico").toString();


                    URL u = new URL(favicon_addresss);
                    URLConnection uc = u.openConnection();
                    // When the server sends no length this is -1, the array allocation throws, and
                    // the outer catch skips the icon.
                    int contentLength = uc.getContentLength();
                    InputStream raw = uc.getInputStream();
                    InputStream in = new BufferedInputStream(raw);
                    byte[] data;
                    try {
                    data = new byte[contentLength];

                    int bytesRead = 0;
                    int offset = 0;
                    // Reads until the declared length is filled or the stream ends early; after an
                    // early end the tail of the buffer stays zero.
                    while (offset < contentLength) {
                        bytesRead = in.read(data, offset, data.length - offset);
                        if (bytesRead == -1) break;
                        offset += bytesRead;
                    }
                    } finally {
                    in.close();
                    }



                    // Writes the whole buffer, including any unfilled tail.
                    FileOutputStream out = new FileOutputStream(iconpath);
                    out.write(data);
                    out.flush();
                    out.close();

                    try{
                    // Parsing with IconTools checks that the download is a real icon; a non-icon,
                    // or an empty result that makes icons[0] throw, deletes the file so a later
                    // Add can try again.
                    Icon[] icons = IconTools.readIcons(new File(iconpath));  // verifica che il file scaricato è icona o no
                    Icon ic = icons[0];
                    // Icons taller than 16 pixels are shrunk in place to 16x16, overwriting the
                    // downloaded file.
                    if (ic.getIconHeight() > 16) { // create thumbnail
                       ImageUtils imu = new ImageUtils();
                       imu.createThumbnail(iconpath,iconpath,16,16,false,1);
                    }
                    }catch(Exception e){
                      File f =  new File(iconpath);
                      if(f.exists()) f.delete();
                    }

                         }
                        }catch(Exception e1){e1.printStackTrace();}
                        FeedNode new_node = new FeedNode(feed_name); //nuovo nodo con parametro nome parametro
                        new_node.setAddress(new URL(indirizzo)); //imposta l'indirizzo del nodo
                        new_node.setAllowsChildren(false);      //settalo come non contenitore di altri nodi
                        FeedNode selectedNode = (FeedNode) FavouritesBar.tree.getLastSelectedPathComponent(); //prende il nodo selezionato
                        if (selectedNode == null) {                                                            //se non esiste seleziona il root
                            selectedNode = (FeedNode) FavouritesBar.model.getRoot();
                        } else if (!selectedNode.getAllowsChildren()) { //se non è un contenitore di elementi (cartella reale)
                            selectedNode = (FeedNode) selectedNode.getParent();  //ottieni la cartella contenitore
                        }
                        // Appends as the last child of the chosen folder; insertNodeInto notifies
                        // the model's listeners so the tree redraws.
                        FavouritesBar.model.insertNodeInto(new_node, selectedNode, selectedNode.getChildCount()); //inserisce il nodo nella cartella o nella root selezionata
                        TreePath path = new TreePath(FavouritesBar.model.getPathToRoot(new_node));               //seleziona l'elemento nell'albero per mostrarlo
                       FavouritesBar.tree.scrollPathToVisible(path);
                       FavouritesBar.tree.setSelectionPath(path);
                       // Saved after every insertion, so fav.dat matches the tree in memory.
                       FeedManager.saveFeeds(FavouritesBar.model, "fav.dat");   //salva i preferiti
                       // The tab is found by its tooltip text; if several tabs match, the last one
                       // ends up selected.
                       for (int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
                            if ("Bookmarks".equals(UI.tabbedBar.getToolTipTextAt(i)))
                            UI.tabbedBar.setSelectedIndex(i);
                       }

                    }

                } while (error);
            }


        } catch (Exception e) {
            // Catches what the inner handlers don't, such as a MalformedURLException from new
            // URL(indirizzo) while building the node.
            e.printStackTrace();
             JOptionPane.showMessageDialog(null, "Error while adding website: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

        }

    }
}

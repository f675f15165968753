/*
 * Builds a "Movie Cataloguer" tab with two tables. The west table lists loose video files found
 * recursively under one root, and the east table lists catalogued movie folders (those holding an
 * id.txt) directly under another root. Both roots start at the stored main movie path, and each
 * side's combo box switches it among numbered extra paths; the west combo also switches the east
 * one. Three buttons move files: automatic matching against a movie list, a manual title lookup,
 * and a direct move of the selected file into the selected folder. After each move, both tables
 * are rebuilt from disk, and hidden model columns carry the full paths the moves use.
 */
package movies;

import TorlaLia.BackgroundPanel;
import TorlaLia.CenteredColumn;
import TorlaLia.LoadingBar;
import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.apache.commons.io.FileUtils;

/**
 * The roots, models and tables are instance state shared by every listener and worker thread, so
 * each handler reads the root and selection current when it runs, not when it was created.
 */
public class MovieCataloguer {

    /**
     * Root scanned for the west (file) table; changed only by the west combo.
     */
    String currentFolder= "";
    /**
     * Root listed in the east (folder) table and used as the destination base for automatic
     * cataloguing; changed by the east combo, which the west combo also drives.
     */
    String currentFolderR= "";
    /**
     * Both models are replaced by a fresh instance on every refresh, so code that reads them must
     * run after the refresh it depends on.
     */
    NonEditableTableModel westModel=new NonEditableTableModel();
    NonEditableTableModel eastModel=new NonEditableTableModel();
    final JTable westTable=new JTable();
    final JTable eastTable=new JTable();
    /**
     * Color(0, true) has alpha 0, so it is fully transparent and lets the background panel show
     * through the tables and viewports.
     */
    final Color alphaZero=new Color(0, true);
    /**
     * One 28x28 size used as preferred, minimum and maximum for all three toolbar buttons, which
     * keeps them square.
     */
    Dimension dim=new Dimension(28,28);



    /**
     * Any exception during setup, including a missing main folder, ends in the outer catch, so the
     * tab is then never added and only an error dialog appears.
     */
    public void showCataloguer(){

        try{
            BackgroundPanel mainPanel=new BackgroundPanel("");

            JPanel eastPanel=new JPanel (new BorderLayout());
            JPanel westPanel=new JPanel (new BorderLayout());
            JPanel northPanel=new JPanel (new BorderLayout());

            eastPanel.setOpaque(false);
            westPanel.setOpaque(false);
            northPanel.setOpaque(false);

            JScrollPane scrollEast=new JScrollPane(eastTable);
            eastTable.setOpaque(false);
            eastTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            eastTable.setBackground(alphaZero);
            // Each table gets its own renderer instance for every column type.
            eastTable.setDefaultRenderer(Object.class, new MovieListRenderer());
            scrollEast.getViewport().setOpaque(false);
            scrollEast.getViewport().setBackground(alphaZero);

            final JPanel ep=new JPanel(new BorderLayout());
            ep.setOpaque(false);
            JPanel fle=new JPanel();
            fle.setOpaque(false);
            final JComboBox folderListComboR=new JComboBox();
            fle.add(folderListComboR);
            ep.add(fle, BorderLayout.NORTH);
            ep.add(scrollEast, BorderLayout.CENTER);
            eastPanel.add(ep, BorderLayout.CENTER);

            JScrollPane scrollWest=new JScrollPane(westTable);
            westTable.setOpaque(false);
            westTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            westTable.setBackground(alphaZero);
            westTable.setDefaultRenderer(Object.class, new MovieListRenderer());
            scrollWest.getViewport().setOpaque(false);
            scrollWest.getViewport().setBackground(alphaZero);

            final JPanel wp=new JPanel(new BorderLayout());
            wp.setOpaque(false);
            JPanel flw=new JPanel();
            flw.setOpaque(false);
            final JComboBox folderListCombo=new JComboBox();
            flw.add(folderListCombo);
            wp.add(flw, BorderLayout.NORTH);
            wp.add(scrollWest, BorderLayout.CENTER);
            westPanel.add(wp, BorderLayout.CENTER);

            // This list is built once, when the tab opens, and every auto-catalogue run reuses it.
            ArrayList<Movie> listaFilmFT=MovieUtilities.getFeedTurtleMovies();
            // Longer titles first, so a sequel's file is filed under the sequel, not under the title it starts with.
            listaFilmFT.sort((a, b) -> b.getName().length() - a.getName().length());

            // Falls back to "<home>/Movies" when no "MoviePath" setting is stored.
            currentFolder=UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
            File cf=new File(currentFolder);
            if(!cf.exists()){
                throw new Exception("Directory " + currentFolder + " not found");
            }
            // Both sides start on the same main folder. The east table is filled before the west
            // one, but the two are independent.
            currentFolderR=currentFolder;
            refreshEastTable(new File(currentFolderR));
            refreshWestTable(new File(currentFolder));
            String el1="Main folder";
            folderListComboR.addItem(el1);
            folderListComboR.setSelectedItem(el1);
            // Only single-digit suffixes 1 to 9 are offered, which the listeners rely on when they
            // take exactly one character after "Folder ".
            for(int i=1; i<10; i++){
                    // An extra path counts as configured only when its stored value is non-empty;
                    // unset keys default to "".
                    if(!UI.node.get("MoviePath"+i, "").equals("")){
                        String el=new StringBuilder("Folder ").append(i).toString();
                        folderListComboR.addItem(el);
                    }
            }

            folderListComboR.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent event){
                    try{
                        String selectedFolder=folderListComboR.getSelectedItem().toString();
                        String index;
                        if (selectedFolder.equals(el1)){
                            currentFolderR=UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
                        }else{
                            // the digit after "Folder "
                            index=folderListComboR.getSelectedItem().toString().substring(7, 8);
                            currentFolderR=UI.node.get(new StringBuilder("MoviePath").append(index).toString(), "");
                        }

                        refreshEastTable(new File(currentFolderR));
                    }catch (Exception e){
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            String el2="Main folder";
            folderListCombo.addItem(el2);
            folderListCombo.setSelectedItem(el2);
            for(int i=1; i<10; i++) {
                if(!UI.node.get(new StringBuilder("MoviePath").append(i).toString(), "").equals("")){
                    String el=new StringBuilder("Folder ").append(i).toString();
                    folderListCombo.addItem(el);
                }
            }
            folderListCombo.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent event){
                    try{
                        String selectedFolder=folderListCombo.getSelectedItem().toString();
                        String index;
                        if (selectedFolder.equals(el2)){
                            currentFolder=UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
                        }else{
                            // "Folder 3" is 8 characters long; substring(7, 8) gives "3", so the
                            // setting read is "MoviePath3".
                            index=folderListCombo.getSelectedItem().toString().substring(7, 8);
                            currentFolder=UI.node.get(new StringBuilder("MoviePath").append(index).toString(), "");
                        }
                        // Setting the east combo to the same label fires its action listener, so
                        // the east table follows the west choice and refreshes too.
                        folderListComboR.setSelectedItem(selectedFolder);
                        refreshWestTable(new File(currentFolder));
                    }catch (Exception e){
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });


            JButton autoCat=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/autoCat.png")));
            autoCat.setToolTipText("Automatically catalog movies");
            autoCat.setPreferredSize(dim);
            autoCat.setMaximumSize(dim);
            autoCat.setMinimumSize(dim);
            autoCat.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    try{

                        // Of yes, no and cancel, only yes starts the run; the other two leave
                        // everything unchanged.
                        int x=JOptionPane.showConfirmDialog(null,"FeedTurtle will try to catalog your movies...are you sure you want to continue?","Auto Cataloguer",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE,new ImageIcon(getClass().getResource("/movies/movieIMG/autoCatBig.png")));

                        if(x==JOptionPane.YES_OPTION){
                            // Destinations are built under the east root, while the files to move
                            // come from the west table's current rows.
                            File f=new File(currentFolderR);
                            String nameNormalized;
                            String nameNormalizedFT;
                            String destinationFolder;
                            // The two lists run in parallel: the folder at index k is where the
                            // title at index k was moved.
                            ArrayList<String> catalogued=new ArrayList<String>();
                            ArrayList<String> folders=new ArrayList<String>();

                            // Names are compared lowercased, without the extension and with dots,
                            // apostrophes and spaces removed. For example, "The.Matrix.1999.mkv"
                            // becomes "thematrix1999", which contains "thematrix". A file is moved
                            // for the first title it matches only. The target is "<east
                            // root>/<name> (<release date>)", and moveFileToDirectory creates it
                            // because of the true flag.
                            for(int i=0; i<westModel.getRowCount(); i++){
                                nameNormalized=westModel.getValueAt(i, 0).toString().replaceFirst("\\.[^.]*$","").toLowerCase().replaceAll("\\.","").replaceAll("\\'","").replaceAll(" ","");
                                for(Movie s:listaFilmFT){
                                    nameNormalizedFT=s.getName().toLowerCase().replaceAll("\\.","").replaceAll("\\'","").replaceAll(" ","");
                                    destinationFolder=f.getPath()+"/"+s.getName()+" ("+s.getRelease_date()+")";
                                    // short titles must match exactly, longer ones may be contained in the file name
                                    if(nameNormalizedFT.length()>3){
                                        if(nameNormalized.contains(nameNormalizedFT)){
                                            // The hidden column 1 holds the full path. If the move
                                            // throws, for example because the target folder
                                            // already holds that file name, the whole loop stops:
                                            // earlier moves stay done, no summary dialog is shown,
                                            // and the outer catch reports the error.
                                            FileUtils.moveFileToDirectory(new File(westTable.getModel().getValueAt(i, 1).toString()), new File(destinationFolder), true);
                                            catalogued.add(westTable.getModel().getValueAt(i, 0).toString());
                                            folders.add(destinationFolder);
                                            break;
                                        }
                                    }else{
                                        if(nameNormalized.equals(nameNormalizedFT)){
                                            FileUtils.moveFileToDirectory(new File(westTable.getModel().getValueAt(i, 1).toString()), new File(destinationFolder), true);
                                            catalogued.add(westTable.getModel().getValueAt(i, 0).toString());
                                            folders.add(destinationFolder);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Both tables are rebuilt only after the loop, so the west row indices
                            // stay valid while files are moved.
                            refreshEastTable(new File(currentFolderR));
                            refreshWestTable(new File(currentFolder));
                            JDialog d=new JDialog();
                            d.setSize(600, 400);
                            // Centres the 600x400 dialog within UI.WIDTH and UI.HEIGHT.
                            d.setLocation((UI.WIDTH-600)/2, (UI.HEIGHT-400)/2);
                            d.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/movies/movieIMG/autoCat.png")));
                            d.setLayout(new BorderLayout());
                            d.setResizable(false);
                            d.setTitle("Catalogued Files");
                            // Modal, so setVisible blocks this handler until the summary is
                            // closed.
                            d.setModal(true);
                            NonEditableTableModel dtm2=new NonEditableTableModel();
                            dtm2.addColumn("TITLE");
                            dtm2.addColumn("MOVIE FOLDER");
                            for(String m:catalogued){
                                // Looks up each title's folder at the matching index of the
                                // parallel list.
                                dtm2.addRow(new Object[]{m, folders.get(catalogued.indexOf(m))});
                            }
                            JTable table=new JTable();
                            table.setModel(dtm2);
                            table.setDefaultRenderer(Object.class, new CenteredColumn());
                            JPanel pan=new JPanel(new BorderLayout());
                            pan.add(new JScrollPane(table), BorderLayout.CENTER);
                            JPanel upperPanel=new JPanel();
                            upperPanel.add(new JLabel(new ImageIcon(getClass().getResource("/movies/movieIMG/autoCatBig.png"))));
                            // Shows the moved-file count in bold, indented by five non-breaking
                            // spaces.
                            upperPanel.add(new JLabel(new StringBuilder("<html><b>").append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(catalogued.size()).append("</b> files catalogued</html>").toString()));
                            pan.add(upperPanel, BorderLayout.NORTH);

                            d.setContentPane(pan);
                            d.setVisible(true);
                        }
                    }catch (Exception ex){
                        JOptionPane.showMessageDialog(null, new StringBuilder("Error while cataloguing movies: ").append(ex.getMessage()).toString(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            // Manual lookup: asks for a title, lets MovieAdding produce a destination folder under
            // the east root, then moves the selected west file into it.
            final Runnable r=new Runnable(){
                public void run(){
                    LoadingBar caricamento=null;
                    try{
                        int row=westTable.getSelectedRow();
                        // Nothing happens when no west row is selected.
                        if(row!=-1){
                            String name=westTable.getValueAt(row, 0).toString();
                            String path=westTable.getModel().getValueAt(row, 1).toString();
                            // Every listed name matched the extension pattern in getFiles, so it
                            // contains a dot; this strips the last extension ("Heat.1995.mkv"
                            // becomes "Heat.1995") to prefill the prompt.
                            name=name.substring(0, name.lastIndexOf("."));
                            String movie_name=JOptionPane.showInputDialog("Insert movie title", name);
                            MovieAdding ma=new MovieAdding();
                            // Receives the typed title, the east root and the east combo's label;
                            // a null result means nothing is moved.
                            File dest=ma.addMovie(movie_name, currentFolderR, folderListComboR.getSelectedItem().toString());
                            caricamento=new LoadingBar(null, "Moving ", 250, 80);
                            caricamento.visible();
                            caricamento.setText(new StringBuilder("Moving ").append(name).append(" to ").append(folderListComboR.getSelectedItem().toString()).append("...").toString());
                            if(dest!=null){
                                // The false flag means the destination folder is not created here,
                                // so it must already exist.
                                FileUtils.moveFileToDirectory(new File(path), dest, false);
                                refreshEastTable(new File(currentFolderR));
                                refreshWestTable(new File(currentFolder));
                            }
                            caricamento.invisible();
                        }
                    }catch (Exception ex){
                        // The bar exists only if the failure came after it was created; otherwise
                        // there is nothing to hide.
                        if(caricamento!=null){
                            caricamento.invisible();
                        }
                        JOptionPane.showMessageDialog(null, new StringBuilder("Error while searching for movie: ").append(ex.getMessage()).toString(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            JButton manualSearch=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/movie_search.png")));
            manualSearch.setPreferredSize(dim);
            manualSearch.setMaximumSize(dim);
            manualSearch.setMinimumSize(dim);
            manualSearch.setToolTipText("Search for selected movie");
            manualSearch.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // Runs on a new thread, not the event-dispatch thread, so the handler returns
                    // at once while the dialogs and the move proceed.
                    Thread t=new Thread(r);
                    t.start();
                }
            });


            // Moves the selected west file into the selected east folder after a confirmation.
            final Runnable mvf=new Runnable(){
                public void run(){
                    LoadingBar caricamento=null;
                    try{
                        int row_w=westTable.getSelectedRow();
                        int row_e=eastTable.getSelectedRow();
                        // Both a source row and a destination row must be selected; when both are
                        // missing, only the source message is shown.
                        if(row_w!=-1 && row_e!=-1){
                            String w=westTable.getValueAt(row_w, 0).toString();
                            String ww=westTable.getModel().getValueAt(row_w, 1).toString();
                            // Column 1 of the east model is the folder's full path, which is
                            // hidden from view.
                            String ee=eastTable.getModel().getValueAt(row_e, 1).toString();
                            // The default confirm dialog returns 0 (YES_OPTION) only for yes.
                            if(JOptionPane.showConfirmDialog(null, new StringBuilder("Move \"").append(w).append("\" to \"").append(ee).append("\"?").toString())==0){
                                caricamento=new LoadingBar(null, "Moving ", 250, 80);
                                caricamento.visible();
                                caricamento.setText("Moving files...");
                                // The east folder already exists because it was listed from disk,
                                // so no directory is created.
                                FileUtils.moveFileToDirectory(new File(ww), new File(ee), false);
                                caricamento.invisible();
                                refreshEastTable(new File(currentFolderR));
                                refreshWestTable(new File(currentFolder));
                            }
                        }else if(row_w==-1){
                            JOptionPane.showMessageDialog(null, "Select source file", "info", JOptionPane.INFORMATION_MESSAGE);
                        }else if(row_e==-1){
                            JOptionPane.showMessageDialog(null, "Select destination folder", "info", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }catch (Exception ex){
                        if(caricamento!=null){
                            caricamento.invisible();
                        }
                        JOptionPane.showMessageDialog(null, new StringBuilder("Error while moving file: ").append(ex.getMessage()).toString(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            JButton moveFile=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/moveFile.png")));
            moveFile.setToolTipText("Move file to folder");
            moveFile.setPreferredSize(dim);
            moveFile.setMaximumSize(dim);
            moveFile.setMinimumSize(dim);
            moveFile.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // Same threading as the manual search: the move runs off the event-dispatch
                    // thread.
                    Thread t=new Thread(mvf);
                    t.start();
                }
            });

            JPanel buttonPanel=new JPanel();
            buttonPanel.setOpaque(false);
            buttonPanel.add(autoCat);
            buttonPanel.add(manualSearch);
            buttonPanel.add(moveFile);
            northPanel.add(buttonPanel, BorderLayout.CENTER);

            // The file list fills the centre, the folder list sits on the right, and the buttons
            // sit on top.
            mainPanel.add(westPanel, BorderLayout.CENTER);
            mainPanel.add(eastPanel, BorderLayout.EAST);
            mainPanel.add(northPanel, BorderLayout.NORTH);

            UI.tabbedPane.addTab("Movie Cataloguer", new ImageIcon(getClass().getResource("/movies/movieIMG/cataloguerMini.png")), mainPanel, "Movies Cataloguer");
            // Switches to the tab just added, which is the last one.
            UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);

        }catch (Exception ex){
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * If folder is not a directory that can be listed, listFiles returns null and the loop throws;
     * every caller catches and reports it.
     */
    public void refreshEastTable(File folder) throws Exception{
        eastModel=new NonEditableTableModel();
        eastModel.addColumn("FOLDER");
        eastModel.addColumn("HIDDENPATH");
        eastModel.addColumn("HIDDENID");
        File[] listFile=folder.listFiles();
        for(int i=0; i<listFile.length; i++){
            File ff=listFile[i];
            // Only direct, visible subfolders that contain an id.txt appear; other folders are
            // skipped.
            if(ff.isDirectory() && !ff.isHidden()){
                File idFile=new File(new StringBuilder(String.valueOf(ff.getPath())).append("/id.txt").toString());
                String id="";
                if(idFile.exists()){
                    // The file's whole content becomes the row's id.
                    id=FileUtils.readFileToString(idFile);
                    eastModel.addRow(new Object[]{ff.getName(), ff.getPath(), id});
                }
            }
        }
        eastTable.setModel(eastModel);
        // path and id stay in the model but are hidden from view
        eastTable.removeColumn(eastTable.getColumnModel().getColumn(2));
        eastTable.removeColumn(eastTable.getColumnModel().getColumn(1));
    }

    public void refreshWestTable(File folder) {
        westModel=new NonEditableTableModel();
        westModel.addColumn("FILE");
        westModel.addColumn("HIDDENPATH");
        // Fills westModel before it is set on the table, so the table never shows a half-built
        // model.
        getFiles(folder);
        westTable.setModel(westModel);
        // The path stays in model column 1 for the move actions.
        westTable.removeColumn(westTable.getColumnModel().getColumn(1));
    }

    /**
     * Walks the tree depth-first, adding rows straight to the current westModel; hidden files and
     * hidden folders are skipped at every level.
     */
    public void getFiles(File f){

        File[] listFile=f.listFiles();
        for(int i=0; i<listFile.length; i++){
            File ff=listFile[i];
            if(!ff.isDirectory() && !ff.isHidden()){
                // matches() needs the whole name and is case-sensitive, so "Heat.mkv" is listed
                // but "Heat.MKV" and a bare ".mkv" are not.
                Pattern p=Pattern.compile(".+\\.(avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp)");
                Matcher matcher=p.matcher(ff.getName());
                if(matcher.matches()){
                    // skip files already in a catalogued folder
                    File idFile = new File(ff.getParentFile() + "/id.txt");
                    // Subfolders are still searched even when this file's folder holds an id.txt,
                    // because the check applies only to files.
                    if(!idFile.exists()){
                        westModel.addRow(new Object[]{ff.getName(), ff.getPath()});
                    }
                }
            }else if(ff.isDirectory() && !ff.isHidden()){
                getFiles(ff);
            }
        }
    }

}

/*
 * Builds a tab for managing game files per console: a console combo box, buttons that launch the
 * console's emulator or application or open its folder, a banner image and inner tabs listing the
 * folder's contents. Choosing a console copies its id, folder, emulator and app paths from
 * GameUtilities.getConsoles into the instance fields, which the buttons then read, and calls
 * refreshFolder. refreshFolder creates one table tab per visible subdirectory, and clicking a row
 * opens a modal dialog to search for the game or rename its file. start fills the combo box and
 * wires every listener, so it must run before any selection.
 */
package games;

import TorlaLia.BackgroundPanel;
import TorlaLia.CenteredColumn;
import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import series.utilities.EscapeCharacters;

import utilities.CrossPlatformFolderOpener;
import utilities.MathUtils;

public class RomsManager {
	
	/**
	 * Per-console state written by the combo listener and read by the button handlers; empty
	 * strings mean nothing is set.
	 */
	String console_id="";
	String folder="";
	String emulatorPath="";
	String apppath="";
	
	/**
	 * Inner tabs, one per subdirectory of the current console folder, rebuilt by refreshFolder.
	 */
	JTabbedPane tabbed=new JTabbedPane();
	
	/**
	 * Fixed 300x200 banner slot, showing the default image until a console is chosen.
	 */
	final JLabel poster=new JLabel();
	
	public RomsManager(String id){
		
		console_id=id;
		
	}
	
	final JComboBox<Object> box=new JComboBox<Object>();
	
	public void start(){
		
		try{
			
		// Default poster
		ImageIcon vgmanagerIcon=new ImageIcon(getClass().getResource("/gameIMG/VGManager.png"));	
		poster.setMaximumSize(new Dimension(300, 200));
		poster.setMinimumSize(new Dimension(300, 200));
		poster.setPreferredSize(new Dimension(300, 200));
		poster.setIcon(vgmanagerIcon);
		
		BackgroundPanel mainPanel=new BackgroundPanel("");
		
		final JPanel northPanel=new JPanel(new BorderLayout());
		JPanel eastPanel=new JPanel();
		
		northPanel.setOpaque(false);
		eastPanel.setOpaque(false);
		
		// Console selection combo box
		
		final ArrayList<GameObject> consoles=GameUtilities.getConsoles();
		
			// The leading empty item stands for no console and selects the reset branch in the
			// listener.
			box.addItem("");
			
			for(GameObject s: consoles){

				box.addItem(s.getName());
				 
			 }

			box.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent event){
					
					try{
						
						if(!box.getSelectedItem().toString().equals("")){
							      
							// Matches the chosen name against the console list and copies its
							// settings; names come from this same list, so a match is expected,
							// and if several consoles share a name the first wins.
							for(GameObject s: consoles){
								
								if(!s.getName().equals(box.getSelectedItem().toString())){
									
									continue;
									
								}
								
								console_id=s.getId();
								folder=s.getFolder();
								emulatorPath=s.getEmulator();
								apppath=s.getApp();
								break;
								
							}
							
							// A console with no folder configured gets programFolder +
							// "Videogames/" + escaped name, created on demand, so the existence
							// check below passes for it.
							if(folder==null || folder.equals("")){
								
								folder=UI.programFolder+"Videogames/"+EscapeCharacters.escape(box.getSelectedItem().toString());

								File ff=new File(folder);
								if(!ff.exists()){
									
									ff.mkdirs();
									
								}
								
								
							}
							
			                final File f=new File(folder);
			                    if(f.exists()){

			                    	refreshFolder(f);

			                    }
			                    else{


			                        JOptionPane.showMessageDialog(null, "Folder "+f+" not existing", "error", JOptionPane.ERROR_MESSAGE);

			                 }

							
			                // Banner file is banner_ plus the escaped "<name>.jpg" inside the
			                // console folder; the escape covers the extension too.
			                ImageIcon icon=new ImageIcon(folder+"/"+"banner_"+EscapeCharacters.escape(box.getSelectedItem().toString()+".jpg"));	
			    			
			    			
			    			poster.setIcon(icon);
							
						}else{
					    	 
							 // Clearing the selection resets the folder to the base games folder,
							 // restores the default poster, empties the inner tabs and clears both
							 // launch paths; console_id keeps its last value.
							 folder=UI.programFolder+"Videogames";
					    	 poster.setIcon(vgmanagerIcon);
					    	 tabbed.removeAll();
					    	 emulatorPath="";
					    	 apppath="";
					    	 
					     }
						
					}catch(Exception e){
						
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						
					}
					
				}

			});

			 Dimension dim=new Dimension(38, 28);
			
			JButton emulator=new JButton(new ImageIcon(getClass().getResource("/gameIMG/emulator.png")));
			emulator.setPreferredSize(dim);
			emulator.setMaximumSize(dim);
			emulator.setMinimumSize(dim);
			
			emulator.setToolTipText("Start emulator");
			emulator.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e){
					
					try{
						
						String programPath=emulatorPath;
						
						if(!programPath.equals("")){
							
							// Passing the path as a one-element array runs it as a single program
							// path, so spaces in it are not split into arguments; no arguments are
							// passed.
							String[] cmd={programPath};
							Runtime.getRuntime().exec(cmd);
							
						}
						else{
							
							JOptionPane.showMessageDialog(null, "Emulator not defined", "info", JOptionPane.INFORMATION_MESSAGE);
							
						}
						
						
					}catch(Exception ex){
						
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						
					}
					
				}
				
			});
			
			JButton openFolder=new JButton(new ImageIcon(getClass().getResource("/gameIMG/gameFolder.png")));
			openFolder.setPreferredSize(dim);
			openFolder.setMaximumSize(dim);
			openFolder.setMinimumSize(dim);
			openFolder.setToolTipText("Open folder");
			openFolder.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e){
					
					try{
					
						if(box.getSelectedItem().toString().equals("")){
							
							// With no console chosen, the base games folder is opened instead of
							// the last console's folder.
							folder=UI.programFolder+"Videogames";
							
						}
						
						CrossPlatformFolderOpener.openFolder(folder);
						
					}catch(Exception ex){
						
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						
					}
					
				}
				
			});
			
			openFolder.setAlignmentX(0.5f);
			
			
			JButton app=new JButton(new ImageIcon(getClass().getResource("/gameIMG/app.png")));
			app.setPreferredSize(dim);
			app.setMaximumSize(dim);
			app.setMinimumSize(dim);
			app.setToolTipText("Start application");
			app.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e){
					
					try{
						
						String programPath=apppath;
						
						if(!programPath.equals("")){
							
							String[] cmd={programPath};
							Runtime.getRuntime().exec(cmd);
							
						}
						else{
							
							JOptionPane.showMessageDialog(null, "Application not defined", "info", JOptionPane.INFORMATION_MESSAGE);
							
						}
						
						
					}catch(Exception ex){
						
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						
					}
					
				}
				
			});
			
			JPanel boxPanel=new JPanel();
			boxPanel.setOpaque(false);
			
			JPanel pp=new JPanel();
			pp.setOpaque(false);
			pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS));

			// Glue above and below centres the button row vertically within the north area.
			pp.add(Box.createVerticalGlue());

			JPanel buttonPanel=new JPanel();
			buttonPanel.setOpaque(false);
			
			
			boxPanel.add(box);

			buttonPanel.add(boxPanel);
			buttonPanel.add(emulator);
			buttonPanel.add(app);
	       
			buttonPanel.add(openFolder);
			
			pp.add(buttonPanel);

			pp.add(Box.createVerticalGlue());

			
			eastPanel.add(poster);
		
			northPanel.add(pp, BorderLayout.CENTER);
			northPanel.add(eastPanel, BorderLayout.EAST);
			
				mainPanel.add(northPanel,BorderLayout.NORTH);
				mainPanel.add(tabbed, BorderLayout.CENTER);
				
				UI.tabbedPane.addTab("Videogames Manager", new ImageIcon(getClass().getResource("/gameIMG/romsMini.png")), mainPanel, "Roms Manager");
				UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		
		}catch(Exception e){
			
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Error while starting Videogames Manager: "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			
			
		}

	}

	/**
	 * Clears the inner tabs and rebuilds them from the folder's immediate children: each
	 * non-hidden directory becomes a tab whose table lists its entries, files and subfolders
	 * alike, by name, last-modified time, readable size and full path; plain files directly in the
	 * folder get no tab.
	 */
	public void refreshFolder(File folder) throws Exception{

		tabbed.removeAll();
		
		File[] listFolders=folder.listFiles();

		for(int i=0;i<listFolders.length;i++){

			File ff=listFolders[i];
			
			if(ff.isDirectory() && !ff.isHidden()){   

			File[ ] listFile=ff.listFiles();

			NonEditableTableModel dtm=new NonEditableTableModel();
			dtm.addColumn("FILE");
			dtm.addColumn("DATE");
			dtm.addColumn("SIZE");
			dtm.addColumn("HIDDENPATH");


				for(int j=0;j<listFile.length;j++){

					File fi=listFile[j];
					// Dates use the pattern "dd MMM yyyy  HH:mm" with month names from
					// UI.defaultLocale.
					SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
					String data=fo.format(fi.lastModified());

					dtm.addRow(new Object[]{fi.getName(),data, MathUtils.humanReadableByteCount(fi.length(), false,2), fi.getPath()});


				}
				
				final JTable t=new JTable();
			t.setModel(dtm);
			// Removes the path column from the view only; the model still holds it at index 3,
			// which the rename handler reads and updates.
			t.removeColumn(t.getColumnModel().getColumn(3));
			t.setDefaultRenderer(Object.class, new CenteredColumn());
			
			t.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseClicked(MouseEvent event) {
				
					try{
						
					// Maps the clicked view row to a model row so the lookups below read the right
					// entry even if the view is sorted.
					final int row=t.convertRowIndexToModel(t.rowAtPoint(event.getPoint()));
					
					String game_name=t.getModel().getValueAt(row, 0).toString();
					
					// Strips only the last extension: "Game.v1.zip" becomes "Game.v1"; a name
					// without a dot is kept whole.
					if(game_name.lastIndexOf(".")!=-1){

						game_name=game_name.substring(0, game_name.lastIndexOf("."));
						
					}
					
					
					final String name=game_name;
					
					final JDialog jd=new JDialog();
					jd.setSize(400, 100);
					jd.setLocation((UI.WIDTH-400)/2, (UI.HEIGHT-100)/2);
					jd.setResizable(false);
					jd.setTitle("Game options");
					// Modal, so setVisible(true) at the end blocks until a button hides the dialog
					// or it is closed.
					jd.setModal(true);
					
					final JTextField label=new JTextField(game_name);
					JPanel p=new JPanel(new BorderLayout());
					JPanel labelPanel=new JPanel();
					labelPanel.add(new JLabel("Game title  "));
					labelPanel.add(label);
					p.add(labelPanel,BorderLayout.NORTH);
					
					JPanel buttonPan=new JPanel();
					JButton sg=new JButton("Search");
					sg.setToolTipText("Search game");
					sg.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							
							try{
								
								jd.setVisible(false);
								
								// Search uses the name taken from the file, not any edit made in
								// the text field, together with the selected console name.
								if(!name.equals("")){
								
									GamesSearcher gs=new GamesSearcher();
									gs.search(name,box.getSelectedItem().toString());
									
								}
								
							}catch(Exception ex){
								
								JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								
							}
							
						}

					});
					
					JButton rename=new JButton("Rename");
					rename.setToolTipText("Rename game");
					rename.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {

							try{
								
								
							            String filepath=t.getModel().getValueAt(row, 3).toString();

							            File f=new File(filepath);
							           
							            if(!f.isDirectory()){
							            
							            // Keep the original extension, if the file has one
							            String fileName=f.getName();
							            // Keeps the old extension: renaming "Game.zip" to "New
							            // Title" gives "New Title.zip"; a file without a dot gets
							            // the text as typed.
							            String ext=fileName.lastIndexOf(".")!=-1 ? fileName.substring(fileName.lastIndexOf(".")) : "";
							            String renamed=label.getText()+ext;
							            File dest=new File(f.getParent(), renamed);
							            // renameTo reports failure by returning false, so it is
							            // turned into an exception; the dialog then stays open
							            // behind the error message.
							            if(!f.renameTo(dest)){
							            	throw new Exception("Cannot rename "+f.getName()+" to "+renamed);
							            }
							            // Updating name and path in the model keeps the row
							            // pointing at the renamed file for later clicks.
							            t.getModel().setValueAt(renamed, row, 0);
							            t.getModel().setValueAt(dest.getPath(), row, 3);
							            
							            }else{
							            	
							            	JOptionPane.showMessageDialog(null, "Cannot rename folder", "info", JOptionPane.INFORMATION_MESSAGE);
							            	
							            }
							            
							            jd.setVisible(false);
								
							}catch(Exception ex){
								
								JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								
							}
							
						}
					});
					
					buttonPan.add(sg);
					buttonPan.add(rename);
					
					p.add(buttonPan,BorderLayout.SOUTH);
					
					jd.setContentPane(p);
					jd.setVisible(true);
					
					}catch(Exception e){
						
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						
					}
					
				}
				
				
			});
			
			tabbed.addTab(ff.getName(), new JScrollPane(t));
			
			}

		}

	}
}

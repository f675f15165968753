package series.subtitles;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import series.TVSeriesTab;
import series.objects.SerialBrowser;

/**
 * Class for managing the subtitles panel
 *
 */
public class ItasaPanel {
	
	/**
	 * Parallel to the items of categoriesBox: the URL at index i belongs to item i. loadCategories
	 * rebuilds it.
	 */
	ArrayList<URL> categoryLink = new ArrayList<URL>();
	JComboBox<Object> categoriesBox = new JComboBox<Object>();
	JButton hd = new JButton();
	JButton ld = new JButton();
	JButton web = new JButton();
	JComboBox<Object> as=new JComboBox<Object>();
	/**
	 * Parallel to the items of the season box as: entry i is the URL of item i, so both are only
	 * ever appended together.
	 */
	final ArrayList<URL> seasonLink=new ArrayList<URL>();
	/**
	 * Links of the 720p and WEB-DL categories of the selected season. Each is null when the season
	 * has none, and then the matching button is disabled.
	 */
	URL hdsub = null;
	URL websub = null;
	int starter;
	String subfolder;
	JTable subtitleTab = null;
	/**
	 * Quality to preselect at the end of getItasaPanel: "720p", "LD" or "NONE", or "WEB-DL". Any
	 * other value, including the default empty string, preselects nothing.
	 */
	String quality = "";

	public ItasaPanel(String folder){
		subfolder = folder;	
	}

	public ItasaPanel(String folder, String name){
		subfolder = folder;	
		quality = name;
	}
	
	/**
	 * Gets the header of the subs panel.
	 * @param brow the main Browser object
	 * @param id_serial the id_serial for the selected serial
	 * @param serial_name the name of the selected serial
	 * @param box JComboBox allowing to move to other tabs
	 * @param subtitlePanel the JPanel where the subs JTable is displayed 
	 * @throws Exception 
	 */
	public void getItasaPanel (final SerialBrowser brow, final String id_serial, final String serial_name, 
			JComboBox<Object> box, final JPanel subtitlePanel) throws Exception{

		/*seasonLink is an empty arraylist filled with URLs of all the subtitles linked to the serial
		 * The combobox is containing the text.*/

		as.setPreferredSize(new Dimension(140, 20));
		categoriesBox.setPreferredSize(new Dimension(140, 20));

		final ItasaDownloader itasaLoader = new ItasaDownloader(TVSeriesTab.logger, subfolder);
		ArrayList<SeasonRepository> stagioni=itasaLoader.getFoldersUrl(id_serial);
		boolean ok=false;
		starter=0;

		/*starter will hold the index of the first season item in the combo box.*/
		hd.setPreferredSize(new Dimension(33, 24));
		hd.setMaximumSize(new Dimension(33, 24));
		ld.setPreferredSize(new Dimension(33, 24));
		ld.setMaximumSize(new Dimension(33, 24));
		web.setPreferredSize(new Dimension(33, 24));
		web.setMaximumSize(new Dimension(33, 24));
		hd.setIcon(new ImageIcon(getClass().getResource("/TV/hd.png")));
		hd.setSelectedIcon(new ImageIcon(getClass().getResource("/TV/hdsel.png")));
		ld.setIcon(new ImageIcon(getClass().getResource("/TV/sd.png")));
		ld.setSelectedIcon(new ImageIcon(getClass().getResource("/TV/sdsel.png")));
		web.setIcon(new ImageIcon(getClass().getResource("/TV/web.png")));
		web.setSelectedIcon(new ImageIcon(getClass().getResource("/TV/websel.png")));

		// The 720p and WEB-DL folders are not seasons and stay out of the season list, since they
		// are reached through hdsub and websub. The first item starting with "Stagione" becomes
		// the default selection; if none does, starter stays 0.
		for (SeasonRepository season : stagioni) {
			if (season.getSeason().equals("720p") || season.getSeason().equals("WEB-DL")) {
			} 
			else {					
				if (!ok) {
					if (season.getSeason().startsWith("Stagione")) {							
						ok = true;	
						starter = as.getItemCount();			
					}					 
				}
				as.addItem(season.getSeason());
				seasonLink.add(season.getUrl());
			}	
		}

		// With no season folders the serial itself becomes the only entry, so as and seasonLink
		// are never empty and the index lookups below stay valid.
		if (seasonLink.size() == 0){
			as.addItem(serial_name);
			seasonLink.add(new URL("http://www.italiansubs.net/index.php?option=com_remository&Itemid=6&func=select&id="+id_serial));
		}
		// This runs before the season listener is attached, so it loads no table. It must come
		// before loadCategories, which reads the selected index.
		as.setSelectedIndex(starter);

		/*This button launch the downloading of all subtitles for the selected serial*/
		final JButton downloadall=new JButton(new ImageIcon(getClass().getResource("/TV/DownloadAll.png")));	
		downloadall.setPreferredSize(new Dimension(28, 24));
		downloadall.setMaximumSize(new Dimension(28, 24));
		downloadall.setToolTipText("Download all subtitles");

		downloadall.addActionListener(new ActionListener() {					
			public void actionPerformed(ActionEvent event) {

				try {	
					itasaLoader.downloadSubs(0, serial_name, true);								
				}catch (Exception e) {								
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		/*The header to be added to the subtitlePanel
		 * As you know in Java you have to set a panel and add to it other panels.*/
		final JPanel head=new JPanel(new BorderLayout());
		final JPanel pan1=new JPanel(new BorderLayout());
		pan1.add(box,BorderLayout.WEST);

		final JLabel label=new JLabel(new ImageIcon(getClass().getResource("/TV/itasa.png")));
		label.setPreferredSize(new Dimension(25, 30));

		pan1.add(label,BorderLayout.CENTER);
		JPanel buttons=new JPanel();  

		buttons.add(downloadall);buttons.add(new JLabel("    "));buttons.add(as);
		buttons.add(new JLabel("    "));
		buttons.add(ld);buttons.add(hd);buttons.add(web);

		// Fills categoriesBox, hdsub and websub for the default season and enables or disables the
		// hd and web buttons. No listener is on categoriesBox yet.
		loadCategories();
		head.add(pan1, BorderLayout.NORTH);
		buttons.add(categoriesBox);
		Box cv=Box.createHorizontalBox();
		cv.add(buttons);
		head.add(cv, BorderLayout.SOUTH);

		/* the first button select which table to show in the panel */

		as.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				try{ //the table is in a scrollPanel

					// Each reload rebuilds the panel: the shared header first, then a new scroll
					// pane holding the table.
					subtitlePanel.removeAll();
					subtitlePanel.add(head, BorderLayout.NORTH);
					final JTable tab = itasaLoader.loadSubtitles(1, id_serial, brow, serial_name, seasonLink.get(as.getSelectedIndex()));
					subtitlePanel.add(new JScrollPane(tab));
					/*The following listener is called only if a category has been selected
					 * JTable is updated*/

					loadCategories();
					// loadCategories has just removed the oldest listener on categoriesBox, so
					// after each season change exactly one category listener is attached: this
					// one.
					categoriesBox.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							ld.setSelected(false);
							hd.setSelected(false);
							web.setSelected(false);
							
							// Index -1 comes from clearing the selection in loadCategories and in
							// the quality buttons, and no table is loaded for it.
							if (categoriesBox.getSelectedIndex()!=-1){ // if is only an index update removeAll isn't called
								try{

									subtitlePanel.removeAll();
									subtitlePanel.add(head, BorderLayout.NORTH);  
									final JTable tab2 =itasaLoader.loadSubtitles(1, id_serial, brow, serial_name, categoryLink.get(categoriesBox.getSelectedIndex()));
									subtitlePanel.add(new JScrollPane(tab2));
									subtitlePanel.validate();
								}
								catch (Exception e){
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);    
								}

							}
						}

					});

					// An empty season table disables the SD button; otherwise SD is enabled again
					// and shown as the selected view.
					if(tab.getRowCount() == 0){
						ld.setEnabled(false);
					}
					else {
						ld.setEnabled(true);
						ld.setSelected(true);
					}
					hd.setSelected(false); //Reset the other buttons 
		        	web.setSelected(false); 
					subtitlePanel.validate();
				}
				catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}

			}});

		/* the categoriesBox action listener is called when a new element in the combo box is clicked */
		categoriesBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				if (categoriesBox.getSelectedIndex()!=-1){
					try{
						ld.setSelected(false); //Reset the other buttons 
						hd.setSelected(false);
			        	web.setSelected(false); 
						subtitlePanel.removeAll();
						subtitlePanel.add(head, BorderLayout.NORTH);
						/*this add is out of the scroll pane*/  
						subtitlePanel.add(new JScrollPane(itasaLoader.loadSubtitles(1, id_serial, brow, 
								serial_name, categoryLink.get(categoriesBox.getSelectedIndex()))));
						subtitlePanel.validate();
					}
					catch (Exception e){
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);    
					}
				}
			}

		});

		/*hd and ld will filter string according to Itasa format*/
		ld.setToolTipText("Standard definition");
		ld.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				try{
					// Clear the category first. The category listener deselects all three buttons,
					// so the selection flags must be set after this call.
					categoriesBox.setSelectedIndex(-1);
					hd.setSelected(false); //Reset the other buttons
		        	web.setSelected(false); 
					ld.setSelected(true);
					subtitlePanel.removeAll();
					subtitlePanel.add(head, BorderLayout.NORTH);
					/*this add is out of the scroll pane*/ 
					subtitlePanel.add(new JScrollPane(itasaLoader.loadSubtitles(1, id_serial, brow, serial_name, 
							seasonLink.get(as.getSelectedIndex()))));
					subtitlePanel.validate();	
				}
				catch (Exception e){
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);    
				}
			}    
		});

		hd.setToolTipText("High definition");
		hd.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				try{
					categoriesBox.setSelectedIndex(-1);
					hd.setSelected(true); //Reset the other buttons
		        	ld.setSelected(false);
		        	web.setSelected(false);
					subtitlePanel.removeAll();
					subtitlePanel.add(head, BorderLayout.NORTH);
					// Mode 2 loads the 720p list. The button is disabled while hdsub is null, so a
					// click only arrives with a link.
					subtitlePanel.add(new JScrollPane(itasaLoader.loadSubtitles(2, id_serial, brow, serial_name, hdsub)));
					subtitlePanel.validate();
					subtitlePanel.repaint();
				}
				catch (Exception e){
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);    
				}
			}    
		});
		
		web.setToolTipText("High definition web download");
		web.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				try{
					categoriesBox.setSelectedIndex(-1);
					web.setSelected(true); //Reset the other buttons
					hd.setSelected(false);
		        	ld.setSelected(false);
					subtitlePanel.removeAll();
					subtitlePanel.add(head, BorderLayout.NORTH);  
					// Mode 7 loads the WEB-DL list, and the button is reachable only while websub
					// is set.
					subtitlePanel.add(new JScrollPane(itasaLoader.loadSubtitles(7, id_serial, brow, serial_name, websub)));
					subtitlePanel.validate();
					subtitlePanel.repaint();
				}
				catch (Exception e){
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);    
				}
			}    
		});
 
		// These clicks run after every listener is attached, so each one loads a table. doClick on
		// a disabled button fires no action, so a quality the season lacks loads nothing. "NONE"
		// falls back to SD.
		if (quality.equals("720p")){
			hd.doClick();
		}
		if (quality.equals("LD") || quality.equals("NONE")){
			ld.doClick();
		}
		if (quality.equals("WEB-DL")){
			web.doClick();
		}
	}

	/**
	 * Rebuilds the categories of the season selected in as. A valid selection is required, because
	 * the index goes straight into seasonLink.
	 */
	private void loadCategories() throws Exception
	{
		synchronized( this ){ 
			
			ItasaDownloader itasaLoader = new ItasaDownloader(TVSeriesTab.logger, subfolder);
			URL link = seasonLink.get(as.getSelectedIndex());
			ArrayList<SeasonRepository> categorie=itasaLoader.getCategories(link);

			// Detach the listener before the items change. removeAllItems and the first addItem
			// fire action events, and the first addItem selects an item before its URL is in
			// categoryLink. Only the oldest listener is removed.
			if (categoriesBox.getActionListeners().length != 0){
				categoriesBox.removeActionListener(categoriesBox.getActionListeners()[0]);
			}
			categoriesBox.removeAllItems();
			hdsub = null;
			websub = null;
	        categoryLink = new ArrayList<URL>();
			for (SeasonRepository sr : categorie){
				// The 720p and WEB-DL entries are kept for the hd and web buttons, not listed. A
				// later entry with the same name overwrites the earlier link.
				if (sr.getSeason().equals("720p") || sr.getSeason().equals("WEB-DL")){
					if (sr.getSeason().equals("720p")) {
						hdsub = sr.getUrl();
						hd.setEnabled(true);
					}
					else {
						if (sr.getSeason().equals("WEB-DL")) {
							websub = sr.getUrl();
							web.setEnabled(true);
						}
					}
				}
				else{
					categoriesBox.addItem(sr.getSeason());
					categoryLink.add(sr.getUrl());
				}       
			}
			// No category is preselected, so the season table stays in view. The listener is
			// detached here, so this fires no load.
			categoriesBox.setSelectedIndex(-1);
			if(hdsub == null) hd.setEnabled(false);
			if(websub == null) web.setEnabled(false);

		}
	}

}

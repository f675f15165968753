/*
 * Builds a tab listing game releases for a chosen month and year, fetched from a web release page.
 * Changing either combo box rebuilds the query URL and calls getModel, which asks
 * ReleaseDateFinder for the parsed entries and turns each into a table row with an icon label in
 * the first column.
 */
package games;

import TorlaLia.CenteredColumn;
import TorlaLia.JLabelBoxRenderer;
import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ReleaseCalendar {
	
	public void showCalendar(){
		
		Date today=new Date();
		
		// Date counts months from 0 and years from 1900, so both are shifted to calendar values
		// before they are matched against the combo items.
		int month=today.getMonth()+1;
		final int year=today.getYear()+1900;
		
		JPanel mainPanel=new JPanel(new BorderLayout());
		final JTable t = new JTable();
		JLabelBoxRenderer rend=new JLabelBoxRenderer();
		rend.setHorizontalAlignment(SwingConstants.CENTER);
		
		JPanel upperPanel=new JPanel();
		
		JLabel m_label=new JLabel("Month: ");
		
		final JComboBox<String> m_box=new JComboBox<String>();
		
		for(int i=1;i<=12;i++){
			
			m_box.addItem(String.valueOf(i));
			
		}
		
		JLabel y_label=new JLabel("Year: ");
		
		final JComboBox<String> y_box=new JComboBox<String>();
		
		// Offers the current year and the next two, e.g. Y, Y+1 and Y+2; no earlier year can be
		// picked.
		for(int i=year;i<(year+3);i++){
			
			y_box.addItem(String.valueOf(i));
			
		}
		
		y_box.setSelectedItem(String.valueOf(year));
		
		JPanel pan=new JPanel();
		
		pan.add(m_label);
		pan.add(m_box);
		pan.add(y_label);
		pan.add(y_box);
		
		m_box.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				
				try{
					
					String url="http://www.eurogamer.net/releases.php?platform=&month="+m_box.getSelectedItem().toString()+"&year="+y_box.getSelectedItem().toString();
				     // Replacing the model rebuilds the table's columns, so the icon renderer,
				     // title width and row height below must be applied again after every load;
				     // the lookup by "TITLE" relies on getModel's column name.
				     t.setModel(getModel(url));
			    	 t.setDefaultRenderer(Object.class, new CenteredColumn());
			    	 t.getColumnModel().getColumn(0).setCellRenderer(rend);
			    	 t.getColumn("TITLE").setPreferredWidth(UI.WIDTH/5);
					    	 t.setRowHeight(68);
					    	 				
				}catch(Exception e){
					
					// getDates handles its own network and parse errors and returns whatever it
					// collected, so this dialog mainly reports failures while building icons from
					// image URLs.
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					
				}
				
			}
			
		});
		
		y_box.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				
				try{
					
					String url="http://www.eurogamer.net/releases.php?platform=&month="+m_box.getSelectedItem().toString()+"&year="+y_box.getSelectedItem().toString();
				     t.setModel(getModel(url));
			    	 t.setDefaultRenderer(Object.class, new CenteredColumn());
			    	 t.getColumnModel().getColumn(0).setCellRenderer(rend);
			    	 t.getColumn("TITLE").setPreferredWidth(UI.WIDTH/5);
					    	 t.setRowHeight(68);
					    	 				
				}catch(Exception e){
					
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					
				}
				
			}
		});
		
		// The year selection above ran before any listener existed, but this one runs after both
		// are attached; JComboBox fires an action event on setSelectedItem, so the table is filled
		// for the current month at startup.
		m_box.setSelectedItem(String.valueOf(month));
		
		upperPanel.add(pan);
		
		mainPanel.add(upperPanel,BorderLayout.NORTH);
		mainPanel.add(new JScrollPane(t),BorderLayout.CENTER);
		
		UI.tabbedPane.addTab("Games Calendar", new ImageIcon(getClass().getResource("/gameIMG/calendarMiniVG.png")), mainPanel, "Games Calendar");
		UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		
	}
	
	/**
	 * Returns a fresh non-editable model with one row per parsed game; an empty list from getDates
	 * yields a table with headers only.
	 */
	public NonEditableTableModel getModel(String url) throws Exception{
		
		NonEditableTableModel dtm=new NonEditableTableModel();
		dtm.addColumn("IMAGE");
		dtm.addColumn("TITLE");
	    dtm.addColumn("PLATFORM");
	    dtm.addColumn("DATE");
	    
	    ReleaseDateFinder rdf=new ReleaseDateFinder();
	    ArrayList<Videogame> videogames=rdf.getDates(url);
	    
	    for(Videogame vg: videogames){
	    	
	    	JLabel country=new JLabel("",SwingConstants.CENTER);
	    	
	    	// Entries whose image is this placeholder path get a label with no icon; any other
	    	// image URL is loaded after swapping "70x-1" for "50x-1".
	    	if(!vg.getImage().equalsIgnoreCase("img/EurogamerPage/packshot.png")){
	    	
	    		country.setIcon(new ImageIcon(new URL(vg.getImage().replaceAll("70x-1", "50x-1"))));
	    	
	    	}
	    	
	    	dtm.addRow(new Object[]{ country, vg.getTitle(), vg.getPlatform(), vg.getRelease_date()});
	    	
	    }
		
		return dtm;
		
	}

}

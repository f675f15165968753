/*
 * Builds a Swing panel for finding and saving subtitles of one show from a subtitle site.
 * loadSubtitles downloads the site's show list and matches the show name, or a code stored for it
 * in a local SQLite table, to get a show id. It then fills a season combo box. Choosing a season
 * loads that season's episodes into a second combo box. Choosing an episode loads its subtitle
 * page into a version/language table, and clicking a row saves that subtitle as an .srt file in a
 * season folder. The listeners share the instance fields show_id, download_links, positions and
 * dtm.
 */
package series.subtitles;

import Objects.NewsItems;

import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

import series.objects.CustomDialog;
import series.utilities.EscapeCharacters;

public class Addic7edDownloader {

	/**
	 * One HTML-to-DOM parser is reused for every page fetched by this object and its listeners.
	 */
	final Tidy tidy = new Tidy();
	final CachedXPathAPI cxp = new CachedXPathAPI();
	ArrayList<NewsItems> Raccolta=new ArrayList<NewsItems>();
	NonEditableTableModel dtm = new NonEditableTableModel();
	Object versions[]=null;
	Object languages[]=null;
	/**
	 * Set only when a show name matches. The season listener builds its request from it, so it
	 * stays empty when no show matched.
	 */
	String show_id="";
	JComboBox<Object> jcb = new JComboBox<Object>();
	JComboBox<Object> jcb2 = new JComboBox<Object>();
	/**
	 * After an episode loads, holds exactly one link per visible table row, in row order, so a
	 * clicked row index picks its own link.
	 */
	ArrayList<String> download_links= new ArrayList<String>();
	/**
	 * Runs parallel to download_links while a page is being parsed. Holds 0 for a link rewritten
	 * from "/list" and 1 for a "/downloadlink" link, and decides where the version text is taken
	 * from.
	 */
	ArrayList<Integer> positions=new ArrayList<Integer>();


	/**
	 * The subtitle root folder must already exist, because only the season folder below it is
	 * created. The box is placed at the left of the header. Network or database failures while
	 * loading the show list or seasons are thrown to the caller, while later failures inside
	 * listeners are shown in dialogs.
	 */
	public JPanel loadSubtitles(final String serial_name,final String  subfolder,final  JComboBox<Object> box) throws Exception{
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        tidy.setShowErrors(0);
        tidy.setInputEncoding("UTF8");
        tidy.setOutputEncoding("UTF8");

        URL url = new URL("http://www.addic7ed.com");
        InputStream page = new BufferedInputStream(url.openStream());
        Document response = tidy.parseDOM(page, null);
        page.close();
        // The option texts and the option values of the show selector are read as two lists. An
        // option's name and its id are paired by position.
        NodeList nodes=cxp.selectNodeList(response, "//span[@id=\"qssShow\"]/select/option/text()");
        NodeList nodes2= cxp.selectNodeList(response, "//span[@id=\"qssShow\"]/select/option/@value");

        final JTable table = new JTable();
        dtm.addColumn("VERSION");
  		dtm.addColumn("LANGUAGE");
  		table.setModel(dtm);
  		table.getTableHeader().setReorderingAllowed( false );
  		jcb2.setPreferredSize(new Dimension(280,28));
  		jcb2.setMinimumSize(new Dimension(80,28));
  		jcb.setMaximumSize(new Dimension(80,28));
  		jcb.setPreferredSize(new Dimension(80,28));
  		jcb.setMinimumSize(new Dimension(80,28));

  		// The number of clicks that triggers a download is 1, or 2 when the "DoubleClick"
  		// preference is true.
  		table.addMouseListener(new MouseAdapter(){
        	@Override
        	public void mouseClicked(MouseEvent e){
        		try{
        			int clicks=1;
        			if(UI.node.getBoolean("DoubleClick", false))
        				clicks=2;
        		
	        		if (e.getClickCount()==clicks){
	        			int row=table.rowAtPoint(e.getPoint());

	        			BufferedInputStream in= new BufferedInputStream(new URL(download_links.get(row)).openStream());
	        			InputStreamReader isr=new InputStreamReader(in,"UTF8");

	        			// The episode label "3. Pilot" gives number "3", padded to "03", so suffix
	        			// becomes "03 - Pilot". The file is then named like "Show 1x03 - Pilot
	        			// [English][Version].srt", with the language from column 1 and the version
	        			// from column 0. A label with no "." makes substring throw, which reaches
	        			// the error dialog.
	        			String suffix=jcb2.getSelectedItem().toString();
	        			String number=suffix.substring(0,suffix.indexOf("."));
	        			if(number.length()==1) number="0"+number;
	        			suffix=number+" -"+suffix.substring(suffix.indexOf(".")+1,suffix.length());
	        			String outputfilename=serial_name+" "+jcb.getSelectedItem()+"x"+suffix+" ["+table.getValueAt(row, 1)+
	        					"]["+table.getValueAt(row, 0)+"].srt";

	        			outputfilename=EscapeCharacters.escape(outputfilename);
	        			// The folder name is the stored prefix, "Season " by default, plus the
	        			// selected season, e.g. "Season 1". mkdir creates only this one level.
	        			String seasonFolder = UI.node.get("seasonFolderName", "Season ")+jcb.getSelectedItem();
	        			File extractP = new File(subfolder+"/"+seasonFolder);

	        			if (!extractP.exists())
	        				extractP.mkdir();

	        			StringBuffer buffer= new StringBuffer();
	        			int ch;
	        			try {
	        				while ((ch = isr.read())>-1) {
	        					buffer.append((char)ch);
	        				}
	        			} finally {
	        				isr.close();
	        				in.close();
	        			}

	        			BufferedWriter out= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(subfolder+"/"+seasonFolder+"/"+outputfilename),"UTF8"));
	        			try {
	        				out.write(buffer.toString());
	        			} finally {
	        				out.close();
	        			}

	        			// The saved file is read back so that its text can be checked. If it holds
	        			// the site's download-limit message, the file is deleted and an
	        			// information dialog is shown instead of the success dialog.
	        			FileInputStream stream=new FileInputStream(new File(subfolder+"/"+seasonFolder+"/"+outputfilename));
	        			String text="";
	        			try {
	        				Charset cs=Charset.forName("UTF-8");
	        				Reader reader = new BufferedReader(new InputStreamReader(stream,cs));
	        				StringBuilder builder = new StringBuilder();
	        				char[] buff = new char[8192];
	        				int read;
	        				while ((read = reader.read(buff, 0, buff.length)) > 0) {
	        					builder.append(buff, 0, read);
	        				}
	        				text=builder.toString();
	        				reader.close();
	        			}finally {
	        				stream.close();
	        			}

	        			if (!(text.contains("Daily Download count exceeded. Login to continue."))){
	        				new CustomDialog(new JFrame()," subtitles downloaded!");
	        			}else{
	        				File f=new File(subfolder+"/"+seasonFolder+"/"+outputfilename);
	    	    			f.delete();
	        				JOptionPane.showMessageDialog(null,"Download limit exceeded!","info",JOptionPane.INFORMATION_MESSAGE);
	        			}
	        		}
        		}catch(Exception ee){
        			table.setCursor(Cursor.getPredefinedCursor ( Cursor.DEFAULT_CURSOR));
        			JOptionPane.showMessageDialog(null,ee.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
        		}
        	}
        });


		String searching_name=serial_name;

        // Loads the SQLite driver before connecting. The database file serial.db is expected
        // directly inside the program folder.
        Class.forName("org.sqlite.JDBC");
        Connection conn=DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");
        String addictedcode;
        try {
        	PreparedStatement query=conn.prepareStatement("SELECT addictedcode FROM TVSerial WHERE name =?");
        	query.setString(1,serial_name);
        	ResultSet rs=query.executeQuery();
        	// When no row exists the code is null, and matching falls back to the show name.
        	addictedcode=rs.next() ? rs.getString(1) : null;
        	rs.close();
        	query.close();
        } finally {
        	conn.close();
        }

        // Show names are compared ignoring case. The first match sets show_id, fills the seasons
        // and ends the loop, so later duplicates are never used.
        for(int i=0;i<nodes.getLength();i++){
        	String nomeSf=nodes.item(i).getNodeValue();
        	int index=i;
        	//the value list has one more entry than the name list: shift the index
        	if (nodes2.getLength()>nodes.getLength())
        		index=i+1;
        	// A non-empty stored code replaces the show name for matching, for shows whose name on
        	// the site differs from the local one.
        	if(addictedcode!=null && !addictedcode.equals(""))
            	searching_name=addictedcode;
        	if (nomeSf.toLowerCase().equals(searching_name.toLowerCase())){

        		show_id=nodes2.item(index).getNodeValue();
            	URL url3 = new URL("http://www.addic7ed.com/ajax_getSeasons.php?showID="+show_id);
                BufferedInputStream pag3 = new BufferedInputStream(url3.openStream());
                Document response3 = tidy.parseDOM(pag3, null);
                pag3.close();
                NodeList nodess3=cxp.selectNodeList(response3, "//select/option/text()");

                // Options whose text is "season" in any case are left out of the combo box. The
                // last option is selected, so the season listed last is loaded first.
                for (int ii=0; ii< nodess3.getLength(); ii++){
                String s=nodess3.item(ii).getNodeValue();
                	if(!(s.toLowerCase().equals("season")))
                		jcb.addItem(nodess3.item(ii).getNodeValue());
                	if (ii==(nodess3.getLength()-1)){
                		jcb.setSelectedItem(nodess3.item(ii).getNodeValue());
                	}
                }
        		break;
        	}
        }

		// Fetches the episode list for show_id and the chosen season, rebuilds the episode combo
		// box and attaches a fresh episode listener. The episode listener is then run once for the
		// selected episode.
		jcb.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				try{
				URL url3 = new URL("http://www.addic7ed.com/ajax_getEpisodes.php?showID="+show_id+"&season="+jcb.getSelectedItem());
	            BufferedInputStream pag3 = new BufferedInputStream(url3.openStream());
	            Document response3 = tidy.parseDOM(pag3, null);
	            pag3.close();
	            final NodeList nodess3=cxp.selectNodeList(response3, "//select/option/text()");
	            // The option values include the "[Select an episode]" entry that the combo box
	            // skips. Combo index 0 therefore pairs with value index 1, which is why the
	            // episode listener reads item(getSelectedIndex()+1).
	            final NodeList nodess33=cxp.selectNodeList(response3, "//select/option/@value");
	            jcb2.removeAllItems();

	            // The only action listener on the episode box is the one added below. Removing the
	            // first one keeps exactly one listener attached, so triggering
	            // getActionListeners()[0] runs the current episode's handler.
	            if(jcb2.getActionListeners().length>0)
	                jcb2.removeActionListener(jcb2.getActionListeners()[0]);
	            for (int ii=0; ii< nodess3.getLength(); ii++){
	            	String s=nodess3.item(ii).getNodeValue();
	            	if(!(s.equals("[Select an episode]")))
	            		jcb2.addItem(s);
	            	if (ii==(nodess3.getLength()-1))
	            		jcb2.setSelectedItem(nodess3.item(ii).getNodeValue());
	            }

	            jcb2.addActionListener(new ActionListener(){
	    			@Override
	    			public void actionPerformed(ActionEvent e){
	    				try{

	    				// Both lists are recreated so the links of a previous episode never mix
	    				// with this one's.
	    				positions=new ArrayList<Integer>();

	    				download_links= new ArrayList<String>();
	    	        	URL url3 = new URL("http://www.addic7ed.com/re_episode.php?ep="+nodess33.item(jcb2.getSelectedIndex()+1).getNodeValue());
	    	            BufferedInputStream pag3 = new BufferedInputStream(url3.openStream());
	    	            Document response3 = tidy.parseDOM(pag3, null);
	    	            pag3.close();
	    	            // Only hrefs that start with "/list" or "/downloadlink" are kept. For
	    	            // "/list" links, the prefix is swapped for "download" to form a download
	    	            // address.
	    	            NodeList nodess3=cxp.selectNodeList(response3, "//td/a/@href");
	    				NodeList nodess5=cxp.selectNodeList(response3, "//td[@class=\"NewsTitle\" and @align=\"center\"]/text()");
	    				NodeList nodess6=cxp.selectNodeList(response3, "//td[@class=\"language\"]/text()");
	    				NodeList nodess7=cxp.selectNodeList(response3, "//td[@class=\"NewsTitle\" and  not(@align)]/text()");

	    				for (int i=0; i<nodess3.getLength(); i++){
	    					String temp=nodess3.item(i).getNodeValue();
	    					if(temp.startsWith("/list")){
	    						temp="download"+temp.substring(5);
	    						download_links.add("http://www.addic7ed.com/"+temp);
	    						positions.add(0);
	    					}else if (temp.startsWith("/downloadlink")){
	    						positions.add(1);	    						
	    						download_links.add("http://www.addic7ed.com/"+temp);
	    					}
	    				}

	    				// A fresh model is built per episode and swapped into the table at the
	    				// end, so rows of a previous episode are discarded.
	    				dtm=new NonEditableTableModel();
		  	            dtm.addColumn("VERSION");
		  	            dtm.addColumn("LANGUAGE");
		  	            int subversion_index=0;
		  	            int vt=0;
		  	            // the links of the rows shown, so that row i downloads its own subtitle
		  	            ArrayList<String> rowLinks=new ArrayList<String>();
		  	            // One row is considered per language cell. Language cell h is paired with
		  	            // download_links.get(h), so the h-th language and the h-th kept link must
		  	            // describe the same subtitle.
		  	            for(int h=0; h<nodess6.getLength();h++){
		  	            	int version_id=0;
		  	            	// Skips the seven letters of "version" and one separator character,
		  	            	// and stops one character before "lang". For a link part
		  	            	// "version=3&lang=1" this yields "3".
		  	            	String version_string= download_links.get(h).substring(download_links.get(h).indexOf("version")+8,
		  	            			(download_links.get(h)).indexOf("lang")-1);
		  	            	// When the text between the markers is not a number, the id becomes
		  	            	// one more than the last id that parsed. vt keeps that last parsed id.
		  	            	try{
		  	            		version_id=Integer.valueOf(version_string);
		  	            		vt=version_id;
		  	            	}catch(Exception err) {
		  	            		version_id=vt+1;
		  	            	}

		  	            	String versione="";
		  	            	// Rows from "/downloadlink" links take their text from the next
		  	            	// unlabelled title cell. The index only advances when the following
		  	            	// link is not also a "/downloadlink", so consecutive ones share a
		  	            	// text. On the last link, get(h+1) throws and is ignored.
		  	            	if(positions.get(h)==1){
		  	            		versione=nodess7.item(subversion_index).getNodeValue();
		  	            		try{
		  	            			if(positions.get(h+1)!=1) 
		  	            				subversion_index++;
			  	            	}catch(Exception exp) { }
		  	            	}else{
		  	            		// Other rows use the parsed id as an index into the centred title
		  	            		// cells. An id past the end is clamped to the last cell.
		  	            		if (version_id<nodess5.getLength())
		  	            			versione=nodess5.item(version_id).getNodeValue();
		  	            		else
		  	            			versione=nodess5.item(nodess5.getLength()-1).getNodeValue();
		  	            	}

		  	            	// " Version LOL" loses its first nine characters and becomes "LOL".
		  	            	// Any other text loses only its leading character.
		  	            	if(versione.startsWith(" Version"))
		  	            		versione=versione.substring(9);
		  	            	else
		  	            		versione=versione.substring(1);

		  	            	String language= nodess6.item(h).getNodeValue();
		  	            	// With no preferred language every row is shown. Otherwise a language
		  	            	// shows when it starts with the preference ignoring case, so "eng"
		  	            	// keeps "English".
		  	            	String favl=UI.node.get("SubLanguage","");
							String[] riga={versione,language};
							if(!(favl.equals(""))){
								if (language.toLowerCase().startsWith(favl.toLowerCase())){
									dtm.addRow(riga);
									rowLinks.add(download_links.get(h));
								}
							}else{
								dtm.addRow(riga);
								rowLinks.add(download_links.get(h));
							}
						}
		  	            // From here on, the table row index and the link index line up, which the
		  	            // click handler relies on.
		  	            download_links=rowLinks;
		  	            table.setModel(dtm);
	    				} catch(Exception err){
	    					JOptionPane.showMessageDialog(null,err.getMessage(),"error2",JOptionPane.ERROR_MESSAGE);
	    				}
	    			}
	            });
	            // Loads the table for the episode just selected without waiting for a user
	            // selection.
	            if(jcb2.getItemCount()!=0)
	            	jcb2.getActionListeners()[0].actionPerformed(null);
	            
				}catch(Exception err){
					JOptionPane.showMessageDialog(null,err.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// Runs the season listener once for the preselected season, which in turn loads the
		// episodes and the first table.
		if(jcb.getItemCount()!=0)
			jcb.getActionListeners()[0].actionPerformed(null);
		if(jcb2.getItemCount()!=0)
			jcb2.getActionListeners()[0].actionPerformed(null);

		// The header holds the passed box and the site logo, the middle row holds the season and
		// episode boxes, and the table fills the rest of the returned panel.
		JPanel p1=new JPanel(new BorderLayout());
		p1.add(box,BorderLayout.WEST);
		JLabel label=new JLabel(new ImageIcon(getClass().getResource("/TV/addic7ed.png")));
		label.setPreferredSize(new Dimension(200,30));
		p1.add(label,BorderLayout.CENTER);

		Box p2=Box.createHorizontalBox();
		p2.add(new JLabel("      SEASON   "));
		p2.add(jcb);
		p2.add(new JLabel("      EP.   "));
		p2.add(jcb2);
		p2.add(new JLabel("      "));

		JPanel b=new JPanel(new BorderLayout());
		b.add(p1,BorderLayout.NORTH);
		b.add(p2,BorderLayout.CENTER);

		JPanel tab= new JPanel(new BorderLayout());
		tab.add(new JScrollPane(table),BorderLayout.CENTER);
		tab.add(b,BorderLayout.NORTH);


		return tab;
	}//end loadSubtitles
}//end Addic7edDownloader

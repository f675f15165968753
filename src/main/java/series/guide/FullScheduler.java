/*
 * Builds a "FULL SCHEDULE" tab listing broadcasts day by day for the US or UK. run gets the
 * schedule through getDocument, adds one button per DAY element, and each button's listener
 * rebuilds the shared table from that day's time and show nodes, reading the document that run
 * stored in doc. getDocument keeps a local copy of each country's XML and downloads it again once
 * that copy is older than TVSeriesTab.cacheTime.
 */
package series.guide;

import TorlaLia.NonEditableTableModel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import series.TVSeriesTab;
import series.objects.CustomTableEpListScheduler;

public class FullScheduler implements Runnable{

	Document doc=null;
	/**
	 * 1 loads the US document and any other value loads the UK one, while the flag images switch
	 * to the UK versions only for 2.
	 */
	int lan=0;

	public FullScheduler(int l){
		lan=l;
	}

	/**
	 * One table is shared by every day button; each click replaces its whole model.
	 */
	final JTable table = new JTable();

	public void run() {
		try {

			// The wait cursor is put back to the default in the finally block, even when loading
			// fails.
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table.setDefaultRenderer(Object.class, new CustomTableEpListScheduler());// set the custom renderer
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


			JPanel months=new JPanel();
			JPanel contentPane = new JPanel(new BorderLayout());

			CachedXPathAPI cxp=new CachedXPathAPI();

			if (lan==1){
				doc=getDocument("US");
			}else{
				doc=getDocument("UK");
			}


			NodeList stagioni=cxp.selectNodeList(doc, "/schedule/DAY");

			JPanel head=new JPanel(new BorderLayout());
			String image="/TV/usa.png";
			if (lan==2){
				image="/TV/uk.png";
			}
			JLabel lab=new JLabel(new ImageIcon(getClass().getResource(image)),SwingConstants.CENTER);

			head.add(lab,BorderLayout.NORTH);

			JScrollPane mpan=new JScrollPane(months);
			head.add(mpan,BorderLayout.CENTER);
			// A 60 pixel height keeps the day buttons in one strip that scrolls sideways.
			mpan.setPreferredSize(new Dimension(2000,60));

			contentPane.add(head,BorderLayout.NORTH);


			Date today=new Date();


			// The deprecated Date getters count years from 1900 and months from 0, hence the
			// corrections. The parts are not zero padded, so 5 March 2011 gives "2011-3-5", and
			// today's button is found only if the DAY attr uses the same form.
			int year=today.getYear()+1900;
			int month=today.getMonth()+1;
			int dayy=today.getDate();

			String day2=year+"-"+month+"-"+dayy;




			for (int i=0;i<stagioni.getLength();i++){

				final Node n=stagioni.item(i);
				final String day=cxp.selectSingleNode(n,"@attr").getNodeValue();

				final JButton j=new JButton(day);
				j.setMargin(new Insets(2,6,2,6));
				j.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent event) {
						try{


							j.setFocusPainted(true);

							NonEditableTableModel dtm = new NonEditableTableModel();

							dtm.addColumn("TIME");
							dtm.addColumn("SHOW");
							dtm.addColumn("NETWORK");
							dtm.addColumn("TITLE");

							dtm.addColumn("EPISODE");
							dtm.addColumn("ID");

							// Every time node of the clicked DAY is selected by matching its attr
							// value against the button's text.
							NodeList times=cxp.selectNodeList(doc, "/schedule/DAY[@attr='"+day+"']/time");


							for (int ii=0;ii<times.getLength();ii++){
								Node n1=times.item(ii);
								String time=cxp.selectSingleNode(n1,"@attr").getNodeValue();

								NodeList shows=cxp.selectNodeList(n1,".//show");
								for (int iii=0;iii<shows.getLength();iii++){
									Node n2=shows.item(iii);
									String show=cxp.selectSingleNode(n2,"@name").getNodeValue();

									// A missing network, title or sid child makes selectSingleNode
									// return null and this line throw; the catch only prints the
									// trace, so the table keeps its previous model.
									String network=cxp.selectSingleNode(n2,"network/text()").getNodeValue();
									String title=cxp.selectSingleNode(n2,"title/text()").getNodeValue();
									String id=cxp.selectSingleNode(n2,"sid/text()").getNodeValue();
									String episode="";
									// The ep child is optional; a show without one gets an empty
									// EPISODE cell.
									Node n=cxp.selectSingleNode(n2,"ep/text()");
									if (n!=null){
										episode=n.getNodeValue();
									}

									dtm.addRow(new Object[]{time,show,network,title,episode,id});
								}

							}

							table.setModel(dtm);
							// This removes only the view column, so each row's id stays in the
							// model at index 5 while the user never sees it.
							table.removeColumn(table.getColumnModel().getColumn(5));

						}catch (Exception e){e.printStackTrace();}
					}});

				if (day.equals(day2)){
					j.setFont(j.getFont().deriveFont(Font.BOLD));
					j.setFocusPainted(true);
					// doClick runs the listener right away, so today's shows fill the table before
					// the tab is added.
					j.doClick();
				}else{
					j.setFocusPainted(false);
				}

				months.add(j);
			}

			contentPane.add(new JScrollPane(table),BorderLayout.CENTER);

			String img2="/TV/usaMini.png";
			if (lan==2){
				img2="/TV/ukMini.png";
			}
			UI.tabbedPane.addTab("FULL SCHEDULE",new ImageIcon(getClass().getResource(img2)),contentPane);


			// The new tab was appended last, so the last index selects it.
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);

		}catch (Exception e){
			JOptionPane.showMessageDialog(null,"Error while getting calendar: "+e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}finally{
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public static Document getDocument(String country) throws Exception{

		Document doc=null;
		URL url=null;

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// External entity loading is switched off on the factory before the builder is created, so
		// every document this method parses is read with those settings.
		domFactory.setNamespaceAware(true);
		// do not resolve external entities of downloaded documents
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();

		String xmlFolder= UI.programFolder+"SeriesXML";
		File ft=new File(xmlFolder);
		if (!ft.exists()){
			// mkdir creates only the last folder level; programFolder is concatenated directly,
			// with no separator added.
			ft.mkdir();
		}

		File file = new File(xmlFolder+"/SCHEDULE_"+country+".xml");

		if (!file.exists()){
			url = new URL("http://services.tvrage.com/feeds/fullschedule.php?country="+country);
			// On first use the feed is parsed from the network and then written to the cache file.
			doc = builder.parse(url.openStream());

			Source source = new DOMSource(doc);
			// Encoded spaces in the path are turned back into real spaces before writing.
			Result result = new StreamResult(file.toString().replaceAll("%20", " "));
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);

		}else{
			doc = builder.parse(file);
		}



		//MANAGE CACHE TIME
		long today=new Date().getTime();

		//If the local XML is present and obsolete
		if (file.exists() && (today-file.lastModified())>TVSeriesTab.cacheTime){

			doc = builder.parse(file);

			boolean ok=true;

			//replace the existing XML file
			file = new File(xmlFolder+"/SCHEDULE_"+country+".xml");

			Document doc2=null;

			try{
				url = new URL("http://services.tvrage.com/feeds/fullschedule.php?country="+country);
				// If the download or parse fails, ok turns false and the stale local document is
				// still returned.
				doc2 = builder.parse(url.openStream());
			}catch(Exception e){ok=false;}

			if (ok){
				//Now we delete the file...
				file.delete();

				//and create a new one  (with the same name)
				Source source = new DOMSource(doc2);
				Result result = new StreamResult(file);
				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				xformer.transform(source, result);

				// After a successful refresh the cache file is rewritten and the downloaded
				// document replaces the local one.
				doc=doc2;
			}
		}


		return doc;
	}


}

/*
 * Fetches series info on a worker thread and hands it to a SerialBrowser. run tries the configured
 * source first and rotates through the others on failure, for up to three attempts, then updates
 * the browser on the Swing event thread.
 */
package series.info;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import series.objects.SerialBrowser;

public class SerialInfoManager extends Thread{

	String idItasa = "";
	SerialBrowser brow;
	String html = new String();
	String urlid = "";
	String idTVDB = "";
	String serial_name = "";
	InfoObject io = new InfoObject();

	public SerialInfoManager(String u, String s, SerialBrowser b, String url_id, String idTVD)
	{
		this.idItasa = u;
		this.brow = b;
		this.urlid = url_id;	
		this.idTVDB = idTVD;
		this.serial_name = s;
	}

	public void run()
	{
		try
		{
			String infosource = UI.node.get("SeriesOverview", "TVRage");
			Color selectedColor = new Color(NimRODLookAndFeel.getWhite().getRGB());
			/*
			 * Sources: 
			 * 0 => tvrage
			 * 1 => tvdb
			 * 2 => itasa
			 */  
			int code = -1;
			// An unrecognised setting leaves code at -1, so prov.get(-1) throws inside the loop,
			// which counts as a failed attempt and moves on to TVRage.
			if(infosource.equals("TVRage")) code = 0;
			else if(infosource.equals("TVDB")) code = 1;
			else if(infosource.equals("Itasa")) code = 2;

			ArrayList<String> prov = new ArrayList<String>();

			prov.add("TVRage");
			prov.add("TVDB");
			prov.add("Itasa");

			boolean ok = false;
			int count = 1;

			while(!ok && count<=3)
			{
				try
				{
					SerialInfoGetter sig = new SerialInfoGetter();
					io = sig.getInfo(urlid, prov.get(code), idItasa, idTVDB, serial_name);
					html = io.getCompleteText();
					ok = true;
				}catch(Exception ex)
				{
					// Rotation wraps from 2 to 0: starting at TVDB (1), failures try Itasa, then
					// TVRage. The fallback page replaces html after each failure and stays if all
					// three attempts fail.
					if(++code>2) code = 0;
					count++;
					ex.printStackTrace();
					html = "<html><head><style type=\"text/css\">body{background:#"+Integer.toHexString(selectedColor.getRGB() & 0xffffff)+";}</style></head><body><p align=\"center\"><font face=\"Arial\" size=\"18\">Series info not available</font></br><h3 align=\"center\"></h3></p></body></html>";
				}
			}
			// Browser updates are posted to the event thread because run executes on this worker
			// thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						brow.setUrlid(urlid);
						brow.setIdItasa(idItasa);
						brow.setSb(html);
						brow.setDescription(io.getDescription());
						brow.setImage(io.getImage());
						brow.setHTMLContent(html.toString());
					}catch(Exception e)
					{
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}catch(Exception e1){
		}


	}

}

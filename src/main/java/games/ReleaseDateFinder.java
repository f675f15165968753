/*
 * Downloads a release listing page, cleans its HTML into a DOM with JTidy and extracts game
 * entries with XPath. Each release-group div supplies one date heading shared by all list items
 * under it, and each item becomes a Videogame with title, platform, image source and that date.
 * The wait cursor is shown on the main frame for the whole fetch and restored in finally.
 */
package games;

import core.UI;

import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

/*This class search the release dates 
of videogames from the website Eurogamer.net */

public class ReleaseDateFinder {
	
	
	/**
	 * Never throws: any failure stops parsing and returns the games gathered up to that point,
	 * possibly an empty list.
	 */
	public ArrayList<Videogame> getDates(String urlSite){
		
		ArrayList<Videogame> videogames=new ArrayList<Videogame>();		
		HttpURLConnection conn=null;
		BufferedInputStream page=null;
		
		try{
			
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Tidy tidy = new Tidy();
			tidy.setOutputEncoding("UTF8");
	        tidy.setInputEncoding("UTF8");
	        tidy.setQuiet(true);
	        tidy.setShowWarnings(false);
	        tidy.setShowErrors(0);
	        URL url=new URL(urlSite);
	        conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed; the response of the first request is what gets parsed.
            conn.setInstanceFollowRedirects(false);
            conn.addRequestProperty("User-Agent", "Mozilla/4.76");
            page=new BufferedInputStream(conn.getInputStream());
	        Document response = tidy.parseDOM(page, null);	        
	       
	        
	        CachedXPathAPI cxp=new CachedXPathAPI();
	        NodeList nodes = cxp.selectNodeList(response,"//div[@class=\"release-group\"]");
	       
	        
	        for(int i=0;i<nodes.getLength();i++){
	        	
	        	Node n=nodes.item(i);
	        	
	        	 // A group without this heading span makes getNodeValue fail outside the inner
	        	 // try, which ends parsing of this and all later groups.
	        	 String date=cxp.selectSingleNode(n, "h2/span/text()").getNodeValue();
	        	 
	        	 NodeList nodes2=cxp.selectNodeList(n, "ul/li");
	        	 
	        	 
	        	 for(int y=0;y<nodes2.getLength();y++){
	        		 
	        		 // selectSingleNode returns null when a path is missing, so an item lacking a
	        		 // title, platform or image throws here and is skipped while the rest of its
	        		 // group is kept.
	        		 try{
	        		 
	        			 Node n2=nodes2.item(y);
	        			 
	        			 Videogame v=new Videogame();
	        			 
	        			 
	        			 String title=cxp.selectSingleNode(n2, "h2/a/text()").getNodeValue();
	        			 
	        			
	        			 String platform=cxp.selectSingleNode(n2, "p[@class=\"platform\"]/text()").getNodeValue();
	        			 v.setPlatform(platform);
	        			 
	        			 String image=cxp.selectSingleNode(n2, "a/img/@src").getNodeValue();
	        			 
	        			  v.setImage(image);
	        			  v.setTitle(title);
	        			  v.setRelease_date(date);
	        			   videogames.add(v);
	        			 
	        		 }catch(Exception ee){
	        			 
	        			 ee.printStackTrace();
	        			 
	        		 }
	        		  			 
	        	 }
	        	
	        }
	        
		}catch(Exception e){
			
			e.printStackTrace();
			
		}finally{
			
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if(page!=null){
				try{
					page.close();
				}catch(Exception ce){
					ce.printStackTrace();
				}
			}
			if(conn!=null){
				conn.disconnect();
			}
			
		}
		
		return videogames;
		
	}

}

/*
 * Scrapes three fixed download-section pages into two parallel static lists, then answers name
 * lookups from them. loadSeries fills serie with the texts of bold links in table cells and
 * indirizzi with the href of the first link in each row's sixth cell, pairing them by position. It
 * does nothing once serie holds any entry, so the pages are fetched at most once per run unless
 * they yield no titles. find depends on loadSeries having run; before that it returns "".
 */
package series.subtitles;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class SubsfactoryRetrieval {
	static ArrayList<String> serie=new ArrayList<String>();
	static ArrayList<String> indirizzi=new ArrayList<String>();
	
	public static void loadSeries() throws Exception
	{
		if(serie.size()==0)
		{
			Tidy tidy = new Tidy();
	        tidy.setInputEncoding("UTF8");
	        tidy.setOutputEncoding("UTF8");
	        tidy.setQuiet(true);
	        tidy.setShowWarnings(false);
	        tidy.setShowErrors(0);
			URL url2=new URL("http://www.subsfactory.it/index.php?ind=downloads&op=section_view&idev=239");
			
			BufferedInputStream page=new BufferedInputStream(url2.openStream());
			org.w3c.dom.Document response;
			// The stream is closed in finally even when JTidy fails, and the parse error still
			// reaches the caller.
			try { response =tidy.parseDOM(page,null); } finally { page.close(); }
			org.apache.xpath.CachedXPathAPI cxp=new org.apache.xpath.CachedXPathAPI();
			NodeList nodess =cxp.selectNodeList(response, "//td/b/a/text()");
			NodeList nodess2=cxp.selectNodeList(response, "//tr/td[6]/a[1]/@href");
			// Both lists take item i together, so title i and link i keep the same page order.
			for (int i = 0; i < nodess.getLength(); i++) {
				serie.add(nodess.item(i).getNodeValue());
				indirizzi.add(nodess2.item(i).getNodeValue());
			}
			
			url2=new URL("http://www.subsfactory.it/index.php?ind=downloads&op=section_view&idev=691");
			
			page=new BufferedInputStream(url2.openStream());
			try { response =tidy.parseDOM(page,null); } finally { page.close(); }
			nodess =cxp.selectNodeList(response, "//td/b/a/text()");
			nodess2=cxp.selectNodeList(response, "//tr/td[6]/a[1]/@href");
			for (int i = 0; i < nodess.getLength(); i++) {
				serie.add(nodess.item(i).getNodeValue());
				indirizzi.add(nodess2.item(i).getNodeValue());
			}
			
			url2=new URL("http://www.subsfactory.it/index.php?ind=downloads&op=section_view&idev=690");
			
			page=new BufferedInputStream(url2.openStream());
			try { response =tidy.parseDOM(page,null); } finally { page.close(); }
			nodess =cxp.selectNodeList(response, "//td/b/a/text()");
			nodess2=cxp.selectNodeList(response, "//tr/td[6]/a[1]/@href");
			for (int i = 0; i < nodess.getLength(); i++) {
				serie.add(nodess.item(i).getNodeValue());
				indirizzi.add(nodess2.item(i).getNodeValue());
			}
		}
	}
	
	/**
	 * Both sides are lowercased with spaces removed; e.g. "Lost" becomes "lost" and matches the
	 * title "Lost Stagione 2" ("loststagione2") through the stagione pattern. The result is ""
	 * when no title matches.
	 */
	public static String find(String serial_name)
	{
		String nomeIt=serial_name.toLowerCase().replace(" ", "");
		String indi="";
		
		for(String s:serie)
		{
			String nomeSf=s.toLowerCase().replace(" ", "");
			if(nomeIt.equalsIgnoreCase("v"))
				nomeIt="v-visitors";
			
			// The name goes into the regex quoted, so characters such as '.' or '+' in it match
			// literally.
			if(nomeSf.equalsIgnoreCase(nomeIt))
			{
				// indexOf returns the first equal title, so with duplicate titles the first one's
				// link is used.
				indi=indirizzi.get(serie.indexOf(s));
				break;
			}
			else if(java.util.regex.Pattern.matches(java.util.regex.Pattern.quote(nomeIt)+"stagione.*",nomeSf) || java.util.regex.Pattern.matches(java.util.regex.Pattern.quote(nomeIt)+".*miniserie.*",nomeSf))
			{
				indi=indirizzi.get(serie.indexOf(s));
				break;
			}
		}
		
		// drop the fixed leading part of the link
		if(indi.length()>0)
			indi=indi.substring(23, indi.length());
		return indi;
	}
}

/*
 * Builds an HTML info page about a TV series from one of three sources chosen by the option
 * string, and returns it in an InfoObject together with a plain overview text and an image URL.
 * The Itasa branch downloads a web page, cleans it with Tidy into a DOM and scrapes it with XPath.
 * The TVRage and TVDB branches take XML documents from TVRageParser and TVDBParser and read single
 * elements from them. Each branch appends to the shared html builder and sets the overview and
 * image fields, which the final lines copy into the result. Every value taken from a source passes
 * through escape before it enters the markup.
 */
package series.info;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class SerialInfoGetter {
	/**
	 * Per-instance accumulators that getInfo fills and then packages at its end; SerialInfoManager
	 * creates a fresh instance for each attempt. overview and image keep their empty start values
	 * when a source supplies nothing.
	 */
	StringBuilder html = new StringBuilder();
	String overview = "", image="";

	/**
	 * option selects the branch: Itasa needs idit, TVRage needs urlid and TVDB needs idTVDB, and
	 * an empty id (or -1 for Itasa) throws before any network access. serialname is not read. An
	 * option matching none of the three skips every branch and returns an InfoObject built from
	 * empty strings.
	 */
	public InfoObject getInfo(String urlid, String option, String idit, String idTVDB, String serialname) throws Exception {	
		// Setting bit 24 and dropping the first hex digit zero-pads the colour to six digits:
		// 0x00ff00 becomes 0x100ff00, hex "100ff00", then "00ff00", giving #00ff00. These two
		// colours style the background and text of every page.
		String black = "#" + Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1);
		String white = "#" + Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff | 0x1000000).substring(1);


		if(option.equals("Itasa"))
		{
			if( idit.equals("-1") || idit.equals("") )  
				throw new Exception("ItasaID is null");


			Tidy tidy;

			//cerco il codice dell'immagine sulla pagina del sito www.italiansubs.net
			URL url = new URL("http://www.italiansubs.net/index.php?option=com_info&Itemid=12&idserie="+idit);
			// The same url is reused at the end for the read-more link.
			BufferedInputStream pag = new BufferedInputStream(url.openStream());

			// Tidy turns the page's possibly malformed HTML into a W3C DOM so the XPath queries
			// below can run; the quiet settings keep its diagnostics off the console.
			tidy = new Tidy();
			tidy.setQuiet(true);
			tidy.setShowWarnings(false);
			tidy.setShowErrors(0);
			tidy.setInputEncoding("UTF8");
			tidy.setOutputEncoding("UTF8");

			Document resp;
			try {
				resp =  tidy.parseDOM(pag, null);
			} finally {
				pag.close();
			}

			CachedXPathAPI cxp = new CachedXPathAPI();

			// The picture is the src attribute of the first img sitting directly in a centred td.
			NodeList imageNodes = cxp.selectNodeList(resp, "//td[@align=\"center\"]/img/@src");

			// spanTexts holds the section labels and pTexts the paragraph texts; the loop below
			// pairs them by the same index i, so the i-th label is shown with the i-th paragraph
			// text.
			NodeList spanTexts = cxp.selectNodeList(resp, "//p/span/text()");
			NodeList pTexts = cxp.selectNodeList(resp, "//p/text()");
			NodeList overviewTexts = cxp.selectNodeList(resp, "//span[@class=\"testo\"]/text()");
			NodeList statusTexts = cxp.selectNodeList(resp, "//span[@id=\"sum_dx_tx\"]/text()");

			html.append("<html><head><style type=\"text/css\">  body{background:"+white+";} p a{text-decoration:none; color:"+black+"; font-weight:bold;} " +
			"a img{text-decoration:none;  border: 0px;}</style></head><body text=\""+black+"\">");

			// With no matching node item(0) is null, so getNodeValue throws and the exception
			// leaves getInfo; the status and overview reads below behave the same way.
			image = imageNodes.item(0).getNodeValue();
			html.append("<p align=\"center\"><img src=\""+escape(image)+"\"/></p>");

			// Only the three recognised labels produce a line, each mapped to the English heading
			// beside it, and any other span text is skipped. Example: if span 2 is GENERE, a GENRE
			// line with the text of pTexts item 2 is added.
			for( int i = 0 ; i < spanTexts.getLength() ; i++ )
			{
				String xml_node = (spanTexts.item(i).getNodeValue());
				if( xml_node.equals("ULTIMO EPISODIO") ) 
				{
					html.append("<p style=\"text-align:center;\"><b>LAST EPISODE</b>"
							+escape(pTexts.item(i).getNodeValue())
							+"</p>");
				}
				else if (xml_node.equals("PROSSIMO EPISODIO")) 
				{
					html.append("<p style=\"text-align:center;\"><b>NEXT EPISODE</b>"
							+escape(pTexts.item(i).getNodeValue())
							+"</p>");
				}
				else if(xml_node.equals("GENERE")) 
				{
					html.append("<p style=\"text-align:center;\"><b>GENRE</b>"
							+escape(pTexts.item(i).getNodeValue())
							+"</p>");
				}
			}

			html.append("<p style=\"text-align:center;\"><b>STATUS:  </b>"+escape(statusTexts.item(0).getNodeValue())+"</p>");

			html.append("<p style=\"text-align:center;\">");
			overview = (overviewTexts.item(0).getNodeValue());
			html.append("<i>"+escape(overview)+"</i>");
			html.append("</p><p align=\"center\"><a href=\""+escape(url.toString())+"\">Read more on Itasa</a></p>");

			html.append("</body></html>");
		}
		/*
		 * TVRAGE INFO 
		 * 
		 */
		else if (option.equals("TVRage"))
		{
			// Only the empty string is rejected here; any other urlid is passed on unchanged.
			if( urlid.equals("") ) 
				throw new Exception("TVRageID is null");

			CachedXPathAPI cxp = new CachedXPathAPI();

			Document doc = TVRageParser.getDocument(urlid,1, "TVRageInfo", false);

			// Optional elements are each checked for null and default to empty text, so a missing
			// element only leaves a blank field.
			Node ni = cxp.selectSingleNode(doc,"/Showinfo/image");

			if( ni != null )
				image = ni.getTextContent();

			String startdate = "";
			Node startdateNode = cxp.selectSingleNode(doc,"/Showinfo/startdate"); 
			if( startdateNode != null )
				startdate = startdateNode.getTextContent();

			// showname is read without a null check, so a document lacking it throws from
			// getTextContent and the exception leaves getInfo.
			String showname = cxp.selectSingleNode(doc,"/Showinfo/showname").getTextContent();

			String showlink = "";
			Node showlinkNode = cxp.selectSingleNode(doc,"/Showinfo/showlink"); 
			if( showlinkNode != null )
				showlink = showlinkNode.getTextContent(); 

			String enddate = "";
			Node endedNode = cxp.selectSingleNode(doc,"/Showinfo/ended");
			if( endedNode != null )
				enddate = endedNode.getTextContent();

			Node summaryNode = cxp.selectSingleNode(doc,"/Showinfo/summary");
			if( summaryNode != null )
				overview = summaryNode.getTextContent();

			String runtime = "";
			Node runtimeNode =cxp.selectSingleNode(doc,"/Showinfo/runtime"); 
			if( runtimeNode != null )
				runtime = runtimeNode.getTextContent();

			String seasons = "";
			Node seasonsNode = cxp.selectSingleNode(doc,"/Showinfo/seasons");
			if( seasonsNode != null )
				seasons = seasonsNode.getTextContent();

			String genre = "";

			NodeList generi = cxp.selectNodeList(doc,"/Showinfo/genres/genre");	

			int glen = generi.getLength();

			// A comma goes after every genre but the last: Drama and Comedy give "Drama, Comedy",
			// and no genre elements leave an empty string.
			for(int i = 0 ;i < glen; i++)
			{
				genre += generi.item(i).getTextContent();
				if( i != generi.getLength() -1 ) genre +=", ";
			}

			String network = "";
			Node networkNode = cxp.selectSingleNode(doc,"/Showinfo/network"); 
			if( networkNode != null )
				network = networkNode.getTextContent();

			String country = "";
			Node countryNode =  cxp.selectSingleNode(doc, "/Showinfo/origin_country");
			if( countryNode != null )
				country = countryNode.getTextContent();

			String status = "";
			Node statusNode = cxp.selectSingleNode(doc,"/Showinfo/status"); 
			if( statusNode != null )
				status = statusNode.getTextContent();

			html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"
					+"<html><head>"
					+"<style type=\"text/css\">  body{background:"+white+";}  "
					+"p{margin:5px;padding 0;} "
					+"a#title{text-decoration:none; color:"+black+"; font-weight:bold;}  "
					+"a:link{text-decoration:underline; color:"+black+";} "
					+"a:visited{text-decoration:underline; color:"+black+";} "
					+"a:hover{text-decoration:underline; color:"+black+";} "
					+"a img{text-decoration:none;  border: 0px;}</style>"
					+"</head><body text=\""+black+"\">" );

			html.append("<p style=\"margin-bottom:10px; text-align:center; font-size:26px; \"><a id =\"title\" href=\""+escape(showlink)+"\">"
					+escape(showname) +"</a></p>");
			// The image block is added only when an image element was found, because image
			// otherwise keeps its empty start value.
			if(!image.equals(""))  
				html.append("<div style=\"float:left; padding-left:20px;\"><img style=\"float: left; margin-bottom: 15px;"
						+" max-height:300px; max-width:300px;\" src=\""+escape(image)+"\"/>");
			html.append("<div style=\"float:left; padding-left:20px\">");
			html.append("<p style=\"font-size:14px;\"><b>GENRE: </b>"+escape(genre)+"</p>");
			html.append("<p style=\"font-size:14px;\"><b>RUNTIME: </b>"+escape(runtime)+" minutes</p>");
			html.append("<p style=\"font-size:14px;\"><b>COUNTRY: </b>"+escape(country)+"</p>");
			html.append("<p style=\"font-size:14px;\"><b>NETWORK: </b>"+escape(network)+"</p>");
			html.append("<p style=\"font-size:14px;\"><b>SEASONS: </b>"+escape(seasons)+"</p>");
			html.append("<p style=\"font-size:14px;\"><b>STATUS: </b>"+escape(status)+"</p>");
			html.append("<p style=\"font-size:14px;\"><b>PREMIERE: </b>"+escape(startdate)+"</p>");
			// The ENDED line appears only when an ended element supplied text.
			if(!enddate.equals("")) html.append("<p style=\"font-size:14px;\"><b>ENDED: </b>"+escape(enddate)+"</p>");				
			html.append("</div>");

			html.append("</div><div style=\"clear:both;\"><p><i>"+escape(overview)+"</i></p></div>");	

			html.append("</body></html>");
		}
		/*
		 * 
		 * TVDB INFO
		 */
		else if (option.equals("TVDB"))
		{
			if( idTVDB.equals("") ) 
				throw new Exception("TVDBID is null");

			// The description language comes from the SeriesInfoLanguage setting, with en as
			// default, and is passed to TVDBParser.
			String lang = UI.node.get("SeriesInfoLanguage", "en");

			Document doc = TVDBParser.getDocument(idTVDB, lang, false);

			CachedXPathAPI cxp = new CachedXPathAPI();

			String aired = "";
			// Each query selects the element's text node; an absent or empty element has no text
			// node, so the field stays empty.
			Node airn = cxp.selectSingleNode(doc,"/Data/Series/FirstAired/text()"); 
			if( airn != null )
				aired =(airn.getNodeValue());

			String actors = "";
			Node actorsn = cxp.selectSingleNode(doc,"/Data/Series/Actors/text()"); 
			if( actorsn != null )
				actors =(actorsn.getNodeValue());

			String imdb = "";
			Node imdbn = cxp.selectSingleNode(doc,"/Data/Series/IMDB_ID/text()"); 
			if( imdbn != null )
				imdb =(imdbn.getNodeValue());

			String genre = "";
			Node genrn = cxp.selectSingleNode(doc,"/Data/Series/Genre/text()"); 
			if( genrn != null )
				genre =(genrn.getNodeValue());

			String network = "";
			Node networkn = cxp.selectSingleNode(doc,"/Data/Series/Network/text()"); 
			if( networkn != null )
				network =(networkn.getNodeValue());

			Node ov = cxp.selectSingleNode(doc,"/Data/Series/Overview/text()"); 
			if( ov != null )
				overview =(ov.getNodeValue());

			String rating = "";
			Node rat = cxp.selectSingleNode(doc,"/Data/Series/Rating/text()"); 
			if( rat != null )
				rating =(rat.getNodeValue());

			String runtime = "";
			Node runtn = cxp.selectSingleNode(doc,"/Data/Series/Runtime/text()"); 
			if( runtn != null )
				runtime =(runtn.getNodeValue());

			String status = "";
			Node statusn = cxp.selectSingleNode(doc,"/Data/Series/Status/text()"); 
			if( statusn != null )
				status =(statusn.getNodeValue());

			Node bannern = cxp.selectSingleNode(doc,"/Data/Series/banner/text()"); 
			String banner ="";
			if( bannern != null )
				banner =(bannern.getNodeValue());

			html.append("<html><head><style type=\"text/css\">  body{background:"+white+";} p a{text-decoration:none; color:"+black+"; font-weight:bold;} " +
			"a img{text-decoration:none;  border: 0px;}</style>");

			html.append("</head><body text=\""+black+"\">");

			// image is set even when banner is empty, in which case only the banner base path is
			// returned.
			image = "http://www.thetvdb.com/banners/"+banner;

			// The banner links to the title page built from the IMDB_ID text.
			html.append("<p align=\"center\"><a href=\"http://www.imdb.com/title/"+escape(imdb)+"\"><img src=\""+escape(image)+"\"/></a></p>");
			html.append("<p style=\"text-align:center;\"><b>GENRE:  </b>");

			// Genre text is pipe separated; StringTokenizer skips empty tokens, so
			// "|Drama|Comedy|" yields "Drama, Comedy", with a comma after every token except the
			// last.
			StringTokenizer st = new StringTokenizer(genre, "|");

			while( st.hasMoreTokens() )
			{
				String genr = st.nextToken();

				if( st.hasMoreTokens() )
					html.append(escape(genr)+", "); 
				else
					html.append(escape(genr)); 
			}

			html.append("</p>");


			html.append("<p style=\"text-align:center;\"><b>STATUS:  </b>"+escape(status)+
					"<b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;RUNTIME:  </b>"+escape(runtime)+" minutes"+
					"<b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FIRST AIRED:  </b>"+escape(aired)+
					"<b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;NETWORK:  </b>"+escape(network)+
					"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>RATINGS: </b>"+escape(rating)+"</p>");

			html.append("<p style=\"text-align:center;\">");

			html.append("<i>"+escape(overview)+"</i>");

			// Actors use the same pipe format, and each one becomes its own line with a search
			// link.
			st = new StringTokenizer(actors, "|");

			html.append("<p style=\"text-align:center;\"><u>ACTORS:  </u><br>");

			while(st.hasMoreTokens())
			{
				String actor = st.nextToken();
				// URLEncoder makes the name fit for a query value ("A B" becomes "A+B"), and
				// escape then makes it fit inside the quoted href.
				html.append("<br><a href=\"http://en.wikipedia.org/w/index.php?search="+escape(URLEncoder.encode(actor, "UTF-8"))+"\">"+escape(actor)+"</a>");
			}

			html.append("</p><br/><p align=\"center\"><a href=\"http://www.thetvdb.com/?tab=series&id="+escape(idTVDB)+"\">Read more on TVDB</a></p></body></html>");
		}

		// All branches end here; description receives the plain overview, while the complete text
		// holds the escaped HTML.
		InfoObject io = new InfoObject();

		io.setCompleteText(html.toString());
		io.setDescription(overview);
		io.setImage(image);

		return io;
	}

	private static String escape(String s) {
		// null stays null; otherwise the five HTML-significant characters become entities, e.g.
		// Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;, so source text cannot open a tag or
		// end a quoted attribute.
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


}

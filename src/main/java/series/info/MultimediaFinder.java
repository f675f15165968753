/*
 * Fetches per-series XML documents (banner or actor lists) from a remote series service and turns
 * XPath matches in them into absolute image URLs and Character objects. Every getter obtains its
 * DOM through getDocument, which keeps a copy of each document under the user's home folder and
 * replaces it once it is older than TVSeriesTab.cacheTime. Results go into instance lists that are
 * never cleared, so calling a getter twice on the same instance appends the second batch to the
 * first. One CachedXPathAPI is shared by all queries.
 */
package series.info;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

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

public class MultimediaFinder {

	/**
	 * Each getter appends to its own list and returns that same list object, not a copy, so
	 * callers see later additions too.
	 */
	ArrayList<String> posters = new ArrayList<String>();
	ArrayList<String> images = new ArrayList<String>();
	ArrayList<String> banners = new ArrayList<String>();
	ArrayList<series.objects.Character> characters = new ArrayList<series.objects.Character>();

	final CachedXPathAPI cxp = new CachedXPathAPI();

	public ArrayList<String> getPosters(String id) throws Exception{
		Document doc = MultimediaFinder.getDocument(id,"banners");

		// Poster paths get the "_cache" prefix, while fanart and series banners use the plain
		// banners prefix.
		NodeList nodes = cxp.selectNodeList(doc, "/Banners/Banner[BannerType/text()=\"poster\"]/BannerPath/text()");
		for(int i=0;i<nodes.getLength();i++){
			String img = new StringBuilder("http://www.thetvdb.com/banners/_cache/").append(nodes.item(i).getNodeValue()).toString();
			posters.add(img);
		}

		return posters;
	}

	public ArrayList<String> getImages(String id) throws Exception{
		Document doc = MultimediaFinder.getDocument(id,"banners");

		// Fanart entries take ThumbnailPath rather than BannerPath, so the URLs point at
		// thumbnails.
		NodeList nodes = cxp.selectNodeList(doc, "/Banners/Banner[BannerType/text()=\"fanart\"]/ThumbnailPath/text()");
		for(int i=0;i<nodes.getLength();i++){
			String img = new StringBuilder("http://www.thetvdb.com/banners/").append(nodes.item(i).getNodeValue()).toString();
			images.add(img);
		}

		return images;
	}

	public ArrayList<String> getBanners(String id) throws Exception{
		Document doc = MultimediaFinder.getDocument(id,"banners");

		NodeList nodes = cxp.selectNodeList(doc, "/Banners/Banner[BannerType/text()=\"series\"]/BannerPath/text()");
		for(int i=0;i<nodes.getLength();i++){
			String img = new StringBuilder("http://www.thetvdb.com/banners/").append(nodes.item(i).getNodeValue()).toString();
			banners.add(img);
		}

		return banners;
	}

	public ArrayList<series.objects.Character> getCharacters(String id) throws Exception{
		Document doc = MultimediaFinder.getDocument(id,"actors");

		// Each actor's image and role are looked up again by name; with duplicate names,
		// selectSingleNode returns the first match, so every duplicate gets the first actor's
		// image and role.
		NodeList nodes = cxp.selectNodeList(doc, "/Actors/Actor/Name/text()");
		for(int i=0;i<nodes.getLength();i++){
			String actorName = nodes.item(i).getNodeValue();

			Node imgNode = cxp.selectSingleNode(doc, new StringBuilder("/Actors/Actor[Name=").append(xpathLiteral(actorName)).append("]/Image/text()").toString());
			series.objects.Character c = new series.objects.Character();
			// An actor without an Image node falls back to a fixed placeholder image URL.
			if(imgNode != null)
				c.setImgURL(new StringBuilder("http://www.thetvdb.com/banners/_cache/").append(imgNode.getNodeValue()).toString());
			else
				c.setImgURL("http://thetvdb.com/banners/actors/0.jpg");
			c.setActor(actorName);

			Node roleNode = cxp.selectSingleNode(doc, new StringBuilder("/Actors/Actor[Name=").append(xpathLiteral(actorName)).append("]/Role/text()").toString());
			// When there is no Role node, setName is not called and the Character keeps its
			// default name.
			if(roleNode != null)
				c.setName(roleNode.getNodeValue());

			characters.add(c);
		}

		return characters;	
	}

	// Quotes a value as an XPath string literal, even if it contains quote characters
	private static String xpathLiteral(String s){
		// Uses double quotes when possible, then single quotes; with both, concat splits around
		// each double quote, e.g. a"b'c becomes concat("a",'"',"b'c").
		if(!s.contains("\"")) return "\"" + s + "\"";
		if(!s.contains("'")) return "'" + s + "'";
		return "concat(\"" + s.replace("\"", "\",'\"',\"") + "\")";
	}

	/**
	 * The cache file is ~/FeedTurtle/SeriesXML/<id>_<type>.xml, e.g. id 1234 with type "banners"
	 * gives 1234_banners.xml. A missing file is downloaded and written before the age check, so
	 * the check only refreshes older copies.
	 */
	public static Document getDocument(String id,String type) throws Exception{
		Document doc=null;
		URL url=null;

		// External entities, external DTD loading and entity expansion are turned off, so parsing
		// reads only the fetched content itself.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder= domFactory.newDocumentBuilder();
		String xmlFolder= new StringBuilder(String.valueOf(System.getProperty("user.home"))).append("/FeedTurtle/SeriesXML").toString();
		File folder = new File(xmlFolder);
		// mkdir creates only the last folder, so the FeedTurtle folder must already exist for the
		// cache folder to be created.
		if(!folder.exists()) folder.mkdir();
		//create the file
		File file= new File(new StringBuilder(xmlFolder).append("/").append(id).append("_").append(type).append(".xml").toString());
		if(!file.exists()){
			url= new URL(new StringBuilder("http://thetvdb.com/YOUR_TVDB_API_KEY/series/").append(id).append("/").append(type).append(".xml").toString());
			// An identity Transformer serialises the parsed DOM to the cache file; a download or
			// parse failure here propagates to the caller.
			doc=builder.parse(url.openStream());	
			Source source= new DOMSource(doc);
			// Any "%20" in the path is turned back into a space before the file is written.
			Result result= new StreamResult(file.toString().replaceAll("%20", " "));
			Transformer xformer= TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		}else{
			doc = builder.parse(new FileInputStream(file));
		}
		long today= new Date().getTime();

		// Both sides are in milliseconds; a file written moments ago has an age near zero and is
		// not refetched.
		if((file.exists()) && ((today - file.lastModified())>(TVSeriesTab.cacheTime))){
			doc=builder.parse(new FileInputStream(file));

			boolean ok=true;
			file= new File(new StringBuilder(xmlFolder).append("/").append(id).append("_").append(type).append(".xml").toString());
			Document newDoc=null;
			// If the refresh download fails, ok stays false and the already parsed stale copy is
			// returned.
			try{
				url= new URL(new StringBuilder("http://thetvdb.com/YOUR_TVDB_API_KEY/series/").append(id).append("/").append(type).append(".xml").toString());
				newDoc=builder.parse(url.openStream());
			}catch(Exception e){
				ok=false;
			}
			if(ok){
				// The old file is deleted and the new DOM is written in its place, so the next
				// call reads the refreshed copy.
				file.delete();
				Source source= new DOMSource(newDoc);
				Result result= new StreamResult(file.toString().replaceAll("%20", " "));
				Transformer xformer= TransformerFactory.newInstance().newTransformer();
				xformer.transform(source, result);
				doc=newDoc;
			}
		}

		return doc;
	}


}

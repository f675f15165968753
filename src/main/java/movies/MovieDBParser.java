/*
 * Queries the movie database's version 2.1 XML API. getMovies runs a title search and turns each
 * result into a Movie, adding it to a list the instance keeps across calls. getDocument returns a
 * movie's full info document from a per-id, per-language file cache under the program folder,
 * downloading it when it is absent and again when it is over a week old or a refresh is asked for.
 * Both build a DOM parser with external entities and external DTD loading turned off.
 */
package movies;

import core.UI;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

import utilities.Crypto;

public class MovieDBParser {

    /**
     * Never cleared, so repeated getMovies calls on one instance return results appended to
     * earlier ones.
     */
    ArrayList<Movie> movies=new ArrayList<Movie>();
    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, or seven days; this still fits in an int before
     * widening to long.
     */
    static final long cachetime=1000 * 60 * 60 * 24 * 7;
    /**
     * Percent-encoded, so the key stays one path segment whatever characters it holds.
     */
    String apiKey=URLEncoder.encode(Crypto.base64decode("YzF9EJebIjwkWrEoRMd0WuMkIBM7EIUnRCPkHVQ6FyL="), StandardCharsets.UTF_8);


    public ArrayList<Movie> getMovies(String title, String language){
        try{
            DocumentBuilderFactory domFactory=DocumentBuilderFactory.newInstance();
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder=domFactory.newDocumentBuilder();
            // URLEncoder turns spaces into "+", so those are rewritten as %20: "Star Wars" becomes
            // "Star%20Wars".
            URL url=new URL(new StringBuilder("http://api.themoviedb.org/2.1/Movie.search/").append(language).append("/xml/").append(apiKey).append("/").append(URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20")).toString());
            // The title is percent-encoded, so it stays one path segment whatever characters it holds.
            String s=url.toString().replaceAll(" ", "%20");
            URI ur=new URI(s);
            // Passing through URI and toASCIIString yields an ASCII-only URL before the stream is
            // opened.
            url=new URL(ur.toASCIIString());
            Document doc=builder.parse(url.openStream());
            CachedXPathAPI cxp=new CachedXPathAPI();
            NodeList mv=cxp.selectNodeList(doc, "/OpenSearchDescription/movies/movie");
            for(int i=0; i<mv.getLength(); i++){
                Node n=mv.item(i);
                // Results without a name, original_name or id give a null node here, which throws;
                // the catch then returns only the movies added before that result.
                String name=cxp.selectSingleNode(n, "name/text()").getNodeValue();
                String original_name=cxp.selectSingleNode(n, "original_name/text()").getNodeValue();
                Node rd=cxp.selectSingleNode(n, "released/text()");
                // A result with no released value keeps this placeholder date.
                String release_date="0000-00-00";
                if(rd!=null){
                    release_date=rd.getNodeValue();
                }
                String id=cxp.selectSingleNode(n, "id/text()").getNodeValue();

                Movie movi=new Movie();
                movi.setId(id);
                movi.setName(name);
                movi.setOriginal_name(original_name);
                movi.setRelease_date(release_date);
                movies.add(movi);
            }

        }catch (Exception e){
            // Any failure, network or parsing, is only printed, so callers get a possibly empty
            // list rather than an exception.
            e.printStackTrace();
        }
        return movies;
    }



    /**
     * Unlike getMovies, this lets a failed first download and failures while reading or writing
     * the cache propagate to the caller.
     */
    public Document getDocument(String id, String lang, boolean refresh) throws Exception{
        Document doc=null;
        URL url=null;

        DocumentBuilderFactory domFactory=DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder=domFactory.newDocumentBuilder();

        // programFolder is joined without a separator, so it must already end with one.
        String xmlFolder=UI.programFolder+"MoviesXML";

        File ft=new File(xmlFolder);
        if(!ft.exists()){
            // mkdir creates only the last level, so the program folder itself must exist.
            ft.mkdir();
        }

        // One file per id and language; for example, id 603 in "en" is cached as "603_en.xml".
        File file= new File(xmlFolder+"/"+id+"_"+lang+".xml");
        if(!file.exists()){
            url=new URL(new StringBuilder("http://api.themoviedb.org/2.1/Movie.getInfo/").append(lang).append("/xml/").append(apiKey).append("/").append(id).toString());
            doc=builder.parse(url.openStream());
            Source source=new DOMSource(doc);
            // The document is written to the cache exactly as downloaded.
            Result result=new StreamResult(file.toString().replaceAll("%20", " "));
            Transformer xformer=TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);

        }else{
            doc=builder.parse(new FileInputStream(file));
        }



        // refresh the cached copy when it is older than a week or on request; keep the old one if the download fails
        long today=new Date().getTime();
        // A file written just above has a fresh timestamp, so then only refresh triggers a second
        // download. A file last modified eight days ago is 691,200,000 ms old, over the limit, and
        // is fetched again.
        if(file.exists() && ((today-file.lastModified())>cachetime || refresh==true)){
            doc=builder.parse(new FileInputStream(file));

            boolean ok=true;
            file= new File(xmlFolder+"/"+id+"_"+lang+".xml");
            Document doc2=null;
            try{
                url=new URL(new StringBuilder("http://api.themoviedb.org/2.1/Movie.getInfo/").append(lang).append("/xml/").append(apiKey).append("/").append(id).toString());
                doc2=builder.parse(url.openStream());
            }catch (Exception e){
                ok=false;
            }
            if(ok){
                // The old file is deleted and the new document is written under the same name,
                // which also resets its age.
                file.delete();
                Source source=new DOMSource(doc2);
                Result result=new StreamResult(file.toString().replaceAll("%20", " "));
                Transformer xformer=TransformerFactory.newInstance().newTransformer();
                xformer.transform(source, result);
                doc=doc2;
            }

        }

        return doc;
    }


}

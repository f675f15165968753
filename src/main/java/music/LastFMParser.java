package music;

import core.UI;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import series.utilities.EscapeCharacters;

/**
 * Reads artists, albums and tracks from the Last.fm web service (API 2.0). Answers about an artist
 * are cached under the program folder's MusicXML/<artist id or name>/, with the album thumbnails,
 * and downloaded again once older than the MusicCacheTime preference or on refresh.
 */
public class LastFMParser {

	static final String api = "http://ws.audioscrobbler.com/2.0/?api_key=" + UI.lastFMKey + "&method=";

	CachedXPathAPI cxp = new CachedXPathAPI();

	/**
	 * Artists matching a name, each with its MusicBrainz id ("" if none) and name.
	 */
	public ArrayList<Artist> getArtists(String name) throws Exception {
		ArrayList<Artist> artists = new ArrayList<Artist>();
		InputStream in = new URL(api + "artist.search&artist=" + encode(name)).openStream();
		Document doc;
		try {
			doc = builder().parse(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
		NodeList nodes = cxp.selectNodeList(doc, "//artistmatches/artist");
		for (int i = 0; i < nodes.getLength(); i++) {
			Artist a = new Artist();
			a.setComplete_name(text(nodes.item(i), "name"));
			a.setId(text(nodes.item(i), "mbid"));
			artists.add(a);
		}
		return artists;
	}

	/**
	 * The artist.getInfo answer: name, url, images, tags and bio.
	 */
	public Document getDocument(String artistId, String artistName, boolean refresh) throws Exception {
		return getXML(artistId, artistName, "artist", "artist.getinfo" + artist(artistId, artistName), refresh);
	}

	/**
	 * The artist's top albums; their thumbnails are saved as <album id or escaped title>.jpg in the
	 * artist's cache folder.
	 */
	public List<Album> getAlbums(String artistId, String artistName, boolean refresh) throws Exception {
		ArrayList<Album> albums = new ArrayList<Album>();
		Document doc = getXML(artistId, artistName, "albums", "artist.gettopalbums" + artist(artistId, artistName), refresh);
		NodeList nodes = cxp.selectNodeList(doc, "//topalbums/album");
		for (int i = 0; i < nodes.getLength(); i++) {
			Album a = new Album();
			a.setTitle(text(nodes.item(i), "name"));
			a.setId(text(nodes.item(i), "mbid"));
			String idA = a.getId().length() == 0 ? EscapeCharacters.escape(a.getTitle()) : a.getId();
			File thumb = new File(folder(artistId, artistName), idA + ".jpg");
			String image = text(nodes.item(i), "image[@size=\"medium\"]");
			try {
				if (!thumb.exists() && image.length() != 0) {
					FileUtils.copyURLToFile(new URL(image), thumb);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			albums.add(a);
		}
		return albums;
	}

	/**
	 * One album with its release date, large cover and tracks, looked up by its id or else by
	 * artist and title; null when Last.fm does not know it.
	 */
	public Album getAlbum(String albumId, String albumTitle, String artistId, String artistName, boolean refresh) throws Exception {
		String query = albumId.length() != 0 ? "&mbid=" + encode(albumId) : "&artist=" + encode(artistName) + "&album=" + encode(albumTitle);
		String file = "album_" + (albumId.length() != 0 ? albumId : EscapeCharacters.escape(albumTitle));
		Document doc = getXML(artistId, artistName, file, "album.getinfo" + query, refresh);
		Node n = cxp.selectSingleNode(doc, "/lfm/album");
		if (n == null) {
			return null;
		}
		Album al = new Album();
		al.setId(albumId);
		al.setTitle(text(n, "name"));
		al.setReleasedate(text(n, "releasedate").trim());
		al.setCover_large(text(n, "image[@size=\"extralarge\"]"));
		NodeList tracks = cxp.selectNodeList(n, "tracks/track");
		for (int i = 0; i < tracks.getLength(); i++) {
			al.getTracks().add(track(tracks.item(i)));
		}
		return al;
	}

	/**
	 * The artist's top tracks.
	 */
	public List<Track> getTracks(String artistId, String artistName, boolean refresh) throws Exception {
		ArrayList<Track> tracks = new ArrayList<Track>();
		Document doc = getXML(artistId, artistName, "tracks", "artist.gettoptracks" + artist(artistId, artistName), refresh);
		NodeList nodes = cxp.selectNodeList(doc, "//toptracks/track");
		for (int i = 0; i < nodes.getLength(); i++) {
			tracks.add(track(nodes.item(i)));
		}
		return tracks;
	}

	Track track(Node n) throws Exception {
		Track t = new Track();
		t.setName(text(n, "name"));
		t.setDuration(text(n, "duration"));
		return t;
	}

	String artist(String artistId, String artistName) throws Exception {
		return artistId.length() != 0 ? "&mbid=" + encode(artistId) : "&artist=" + encode(artistName);
	}

	File folder(String artistId, String artistName) {
		File f = new File(UI.programFolder + "MusicXML/" + (artistId.length() != 0 ? artistId : artistName));
		f.mkdirs();
		return f;
	}

	/**
	 * Reads the cached answer, downloading it first when missing, too old or on refresh. A failed
	 * download keeps the old copy if there is one.
	 */
	Document getXML(String artistId, String artistName, String name, String query, boolean refresh) throws Exception {
		File file = new File(folder(artistId, artistName), name + ".xml");
		long cachetime = Long.parseLong(UI.node.get("MusicCacheTime", "86400000"));
		if (!file.exists() || refresh || new Date().getTime() - file.lastModified() > cachetime) {
			try {
				InputStream in = new URL(api + query).openStream();
				byte[] answer;
				try {
					answer = IOUtils.toByteArray(in);
				} finally {
					IOUtils.closeQuietly(in);
				}
				FileUtils.writeByteArrayToFile(file, answer);
			} catch (Exception e) {
				if (!file.exists()) {
					throw e;
				}
			}
		}
		return builder().parse(file);
	}

	DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return domFactory.newDocumentBuilder();
	}

	String text(Node n, String path) throws Exception {
		Node t = cxp.selectSingleNode(n, path + "/text()");
		return t == null ? "" : t.getNodeValue();
	}

	static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}

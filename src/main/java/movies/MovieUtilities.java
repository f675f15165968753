package movies;

import core.UI;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import series.utilities.EscapeCharacters;

/**
 * Lookups on the Movies table, the root folders and the movie folders, and the poster and
 * background images kept in each movie folder.
 */
public class MovieUtilities {

	private static Connection connect() throws Exception {
		Class.forName("org.sqlite.JDBC");
		return DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "movies.db");
	}

	/**
	 * Runs a query with one optional parameter and returns the first column of every row; a NULL
	 * becomes "".
	 */
	private static ArrayList<String> column(String sql, String param) throws Exception {
		ArrayList<String> values = new ArrayList<String>();
		Connection conn = connect();
		try {
			PreparedStatement query = conn.prepareStatement(sql);
			if (param != null) query.setString(1, param);
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				values.add(rs.getString(1) == null ? "" : rs.getString(1));
			}
			rs.close();
			query.close();
		} finally {
			conn.close();
		}
		return values;
	}

	/**
	 * Downloads the poster and the backdrop of the movie into its folder, as
	 * _banner_{name}.jpg and _wallpaper_{name}.jpg. Existing files are kept unless refresh is
	 * true. A null document (movie info not available) downloads nothing.
	 */
	public void getMultimedia(String movieName, String movieFolder, Document movie, boolean refresh) throws Exception {
		File folder = new File(movieFolder);
		if (!folder.exists()) folder.mkdirs();
		if (movie == null) return;
		CachedXPathAPI cxp = new CachedXPathAPI();
		String name = EscapeCharacters.escape(movieName);
		Node poster = cxp.selectSingleNode(movie, "//images/image[@type='poster' and @size='cover']/@url");
		Node backdrop = cxp.selectSingleNode(movie, "//images/image[@type='backdrop' and @size='original']/@url");
		File banner = new File(folder, "_banner_" + name + ".jpg");
		File wallpaper = new File(folder, "_wallpaper_" + name + ".jpg");
		if (poster != null && (refresh || !banner.exists())) {
			FileUtils.copyURLToFile(new URL(poster.getNodeValue()), banner);
		}
		if (backdrop != null && (refresh || !wallpaper.exists())) {
			FileUtils.copyURLToFile(new URL(backdrop.getNodeValue()), wallpaper);
		}
	}

	/** True if a movie with this id is stored. */
	public static boolean exists(String id) throws Exception {
		return !column("SELECT id FROM Movies WHERE id=?", id).isEmpty();
	}

	/**
	 * The path of a root folder label: "Main folder" is pref MoviePath, "Folder N" is pref
	 * MoviePathN.
	 */
	public static String getCurrentPath(String rootLabel) {
		if (rootLabel == null || rootLabel.equals("Main folder")) {
			return UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
		}
		return UI.node.get("MoviePath" + rootLabel.substring(rootLabel.lastIndexOf(' ') + 1), "");
	}

	/**
	 * The folder of a stored movie: its root folder, then the escaped "Title (YYYY)", the name
	 * given when the movie was added.
	 */
	public static String getMovieFolder(String id) throws Exception {
		Connection conn = connect();
		try {
			PreparedStatement query = conn.prepareStatement("SELECT folder,title,year FROM Movies WHERE id=?");
			query.setString(1, id);
			ResultSet rs = query.executeQuery();
			if (!rs.next()) {
				rs.close();
				query.close();
				throw new Exception("Movie " + id + " not found");
			}
			String year = rs.getString("year") == null ? "" : rs.getString("year");
			if (year.length() > 4) year = year.substring(0, 4);
			String folder = getCurrentPath(rs.getString("folder")) + "/" + EscapeCharacters.escape(rs.getString("title") + " (" + year + ")");
			rs.close();
			query.close();
			return folder;
		} finally {
			conn.close();
		}
	}

	/** Every single genre of the stored movies, sorted, after an empty entry (no filter). */
	public static ArrayList<String> getGenres() throws Exception {
		ArrayList<String> genres = new ArrayList<String>();
		genres.add("");
		for (String g : column("SELECT genre FROM Movies", null)) {
			for (String s : g.split(",")) {
				if (!genres.contains(s)) genres.add(s);
			}
		}
		java.util.Collections.sort(genres);
		return genres;
	}

	/** Every director of the stored movies, sorted, after an empty entry (no director). */
	public static ArrayList<String> getDirectors() throws Exception {
		ArrayList<String> directors = column("SELECT DISTINCT ifnull(director,'') FROM Movies WHERE ifnull(director,'')<>'' ORDER BY director", null);
		directors.add(0, "");
		return directors;
	}

	/** Every release year of the stored movies, sorted. */
	public static ArrayList<String> getYears() throws Exception {
		return column("SELECT DISTINCT substr(year,1,4) FROM Movies ORDER BY 1", null);
	}

	/** The first genre of every stored movie ("" for none), without repeats. */
	public static ArrayList<String> getMainGenres() throws Exception {
		ArrayList<String> genres = new ArrayList<String>();
		for (String g : column("SELECT genre FROM Movies ORDER BY genre", null)) {
			String main = g.split(",")[0];
			if (!genres.contains(main)) genres.add(main);
		}
		return genres;
	}

	/** The first genre of a movie, "" if it has none. */
	public static String getMainGenre(String id) throws Exception {
		ArrayList<String> genre = column("SELECT genre FROM Movies WHERE id=?", id);
		return genre.isEmpty() ? "" : genre.get(0).split(",")[0];
	}

	/** The director of a movie, "" if it has none. */
	public static String getDirector(String id) throws Exception {
		ArrayList<String> director = column("SELECT director FROM Movies WHERE id=?", id);
		return director.isEmpty() ? "" : director.get(0);
	}

	/**
	 * Every stored movie with its escaped title as name and its year as release date, so that
	 * "name (release date)" is the folder name the movie was given when added.
	 */
	public static ArrayList<Movie> getFeedTurtleMovies() throws Exception {
		ArrayList<Movie> movies = new ArrayList<Movie>();
		Connection conn = connect();
		try {
			PreparedStatement query = conn.prepareStatement("SELECT id,title,substr(ifnull(year,''),1,4) FROM Movies ORDER BY title");
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				Movie m = new Movie();
				m.setId(rs.getString(1));
				m.setName(EscapeCharacters.escape(rs.getString(2)));
				m.setRelease_date(rs.getString(3));
				movies.add(m);
			}
			rs.close();
			query.close();
		} finally {
			conn.close();
		}
		return movies;
	}
}

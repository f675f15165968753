/*
 * Helpers for the TV series feature that read per-series settings from the TVSerial table in
 * serial.db, looked up by series name. Each method opens its own SQLite connection and closes it
 * when done. getRenamedFile builds a new file name from an episode list, the user's renaming
 * template and quality tags found in the old name, and it uses getAlias for the series part.
 * getMissingEpisodes turns two episode codes into absolute numbers and returns their difference.
 */
package series.utilities;

import core.UI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import series.info.TVDBParser;
import series.info.TVRageParser;
import series.objects.Episode;
import series.objects.Series;

import utilities.Crypto;

public class SeriesUtilities {

	/**
	 * Return the list of series stored in the database. Upon error it returns
	 * whatever was read before the error.
	 */
	public static ArrayList<Series> getFeedturtleSeries() {
		ArrayList<Series> lista_serie = new ArrayList<Series>();
		try {
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			// Each Series gets only its name and id. The list follows name order.
			PreparedStatement query = conn.prepareStatement("SELECT name,id FROM TVSerial ORDER BY name");
			ResultSet res = query.executeQuery();
			Series s;
			while (res.next()) {
				s = new Series();
				s.setName(res.getString(1));
				s.setId(res.getString(2));
				lista_serie.add(s);
			}
			query.close();
			res.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lista_serie;
	}

	/**
	 * Episodes come from TVRageParser unless the SeriesRenamerSource preference names another
	 * source, in which case TVDBParser is used. An empty list throws. The result is "" when no
	 * code is found in the name or no episode matches it.
	 */
	public String getRenamedFile(String serial_name, String name) throws Exception {
		ArrayList<Episode> listaEpisodi = new ArrayList<Episode>();
		if (UI.node.get("SeriesRenamerSource", "TVRage").equals("TVRage")) {
			TVRageParser sr = new TVRageParser();
			listaEpisodi = sr.getEpisodeList(serial_name, false);
		} else {
			TVDBParser tvdb = new TVDBParser();
			listaEpisodi = tvdb.getEpisodeList(serial_name);
		}
		if (listaEpisodi.size() == 0) {
			throw new Exception(("Episode list not available"));
		}
		// Takes the extension including the dot, e.g. "show.s01e02.avi" gives ".avi". A name with
		// no dot makes substring throw.
		String estensione = name.substring(name.lastIndexOf("."), name.length());
		String suffix1 = "";
		String suffix2 = "";
		String suffix3 = "";
		String suffix4 = "";
		// The tags are compared case-sensitively in lower case, and only the first branch that
		// matches counts. For example, "x.720p.web-dl.mkv" gives [WEB-DL], while "x.720p.hdtv.mkv"
		// gives [720p] because 720p is tested before [hdtv].
		if (name.contains("720p") && !name.contains("web-dl") && !name.contains("web.dl")) {
			suffix1 = "[720p]";
		} else if (name.contains("web-dl") || name.contains("web.dl")) {
			suffix1 = "[WEB-DL]";
		} else if (name.contains("[1080i]")) {
			suffix1 = "[1080i]";
		} else if (name.contains("[1080p]")) {
			suffix1 = "[1080P]";
		} else if (name.contains("[bdrip]")) {
			suffix1 = "[BDRIP]";
		} else if (name.contains("[bluray]")) {
			suffix1 = "[BLURAY]";
		} else if (name.contains("[dvdrip]")) {
			suffix1 = "[DVDRIP]";
		} else if (name.contains("[hdtv]")) {
			suffix1 = "[HDTV]";
		} else if (name.contains("[hr]")) {
			suffix1 = "[HR]";
		}
		// proper takes priority over repack. A name containing neither leaves [version] empty.
		if (name.contains("proper") || name.contains("[p]")) {
			suffix2 = "[P]";
		} else if (name.contains("repack") || name.contains("[r]")) {
			suffix2 = "[R]";
		}
		String ext = "." + UI.node.get("VideoFilesV2", "mp4");
		// A file whose extension equals the VideoFilesV2 preference (default ".mp4") is marked
		// [V2] even without a "[v2]" tag.
		if (estensione.equals(ext) || name.contains("[v2]")) {
			suffix3 = " [V2]";
		}
		if (name.contains("[sf]")) {
			suffix4 = " [SF]";
		}
		String output_name = "";
		String prw = UI.node.get("RenamingRule", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]");
		// The separators are removed before any token is substituted, so "space" or "none" inside
		// a series name or title is not touched. The default rule becomes "SeriesName 00x00 -
		// EpisodeTitle [version] [quality]".
		prw = prw.replaceAll("space", " ");
		prw = prw.replaceAll("none", "");
		prw = prw.replaceAll("\\|", "");
		String code = CodeFinder.getCode(name);
		if (code != "") {
			for (Episode p : listaEpisodi) {
				// Uses a substring match on the code, and the first episode in list order that
				// matches wins.
				if (code.contains(p.getIdNumber())) {
					prw = prw.replace("SeriesName", getAlias(serial_name));
					prw = prw.replace("00x00", code);
					prw = prw.replace("s00e00", CodeFinder.getCode2(name));
					prw = prw.replace("S00E00", CodeFinder.getCode2(name).toUpperCase());
					String epname = p.getEpisodeName();
					// A title ending in " (1)" loses that ending for a code containing "-", e.g.
					// "Pilot (1)" becomes "Pilot".
					if (epname.endsWith(" (1)") && code.contains("-")) {
						epname = epname.replace(" (1)", "");
					}
					prw = prw.replace("EpisodeTitle", epname);
					prw = prw.replace("[version]", suffix2);
					prw = prw.replace("[quality]", suffix1);
					// A single pass over the text: two spaces left by an empty [version] become
					// one, but three spaces become two. trim then removes a trailing space left
					// when [quality] is empty.
					prw = prw.replaceAll("  ", " "); // rimuove eventuali
					// doppi spazi
					output_name = prw.trim() + suffix3 + suffix4 + estensione;
					output_name = EscapeCharacters.escape(output_name);
					break;
				}
			}
		}
		return output_name;
	}

	/**
	 * Returns the stored alias for the name, or the name itself when no row exists. A row whose
	 * alias is NULL yields null.
	 */
	public String getAlias(String serial_name) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		PreparedStatement query = conn.prepareStatement("SELECT alias FROM TVSerial WHERE name =?");
		query.setString(1, serial_name);
		ResultSet res = query.executeQuery();
		String alias = "";
		if (res.next()) {
			alias = res.getString(1);
			res.close();
		} else {
			alias = serial_name;
		}
		query.close();
		conn.close();
		return alias;
	}

	public int getMissingEpisodes(String id, String lastviewed, String lastaired, boolean refresh) throws Exception {
		String ep1 = "0";
		String code1 = "";
		if (lastviewed != null && !lastviewed.equals("")) {
			try {
				// Keeps the text up to two characters after the first "x", e.g. "3x05 Pilot" gives
				// "3x05". A string too short for that throws, and the code stays "".
				code1 = lastviewed.substring(0, lastviewed.indexOf("x") + 3);
			} catch (Exception e) {
			}
		}
		String code2 = "";
		if (lastaired != null && !lastaired.equals("")) {
			try {
				code2 = lastaired.substring(0, lastaired.indexOf("x") + 3);
				// Drops one leading zero so "03x05" becomes "3x05" and compares equal to a
				// lastviewed of "3x05". lastviewed gets no such trimming.
				if (code2.startsWith("0"))
					code2 = code2.substring(1, code2.length());
			} catch (Exception e) {
			}
		}
		int mancanti = 0;
		// Equal codes give 0 without any lookup. With no last viewed code, ep1 stays "0", so the
		// result is the absolute number of the last aired episode.
		if (!code1.equals(code2)) {
			if (!code1.equals("")) {
				ep1 = TVRageParser.getAbsoluteNumber(code1, id, refresh);
			}
			try {
				String ep2 = TVRageParser.getAbsoluteNumber(code2, id, refresh);
				int e1 = Integer.parseInt(ep1);
				int e2 = Integer.parseInt(ep2);
				// E.g. absolute numbers 10 and 13 give 3 missing. A lookup or number-parse failure
				// here gives 0, while a failure looking up code1 above propagates to the caller.
				mancanti = e2 - e1;
			} catch (Exception ec) {
				mancanti = 0;
			}
		}
		return mancanti;
	}

	/**
	 * Returns "" when the series has no row or on any error, including a NULL in one of the
	 * selected columns, which throws inside the try.
	 */
	public static String getMagicCode(String serial_name) {
		try {
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			PreparedStatement query = conn.prepareStatement("SELECT address,id,urlid,tvdbcode,status FROM TVSerial WHERE name =?");
			query.setString(1, serial_name);
			ResultSet res = query.executeQuery();
			String idsf = "";
			String idit = "";
			String idtvr = "";
			String idtvdb = "";
			String status = "";
			if (res.next()) {
				idsf = res.getString(1);
				idit = res.getString(2);
				idtvr = res.getString(3);
				idtvdb = res.getString(4);
				status = res.getString(5);
				res.close();
				query.close();
				conn.close();
			} else {
				res.close();
				query.close();
				conn.close();
				return "";
			}
			if (status.equals("ongoing"))
				status = "o";
			else
				status = "e";
			if (idsf.length() == 0)
				idsf = "*";
			if (idit.length() == 0)
				idit = "*";
			if (idtvr.length() == 0)
				idtvr = "*";
			if (idtvdb.length() == 0)
				idtvdb = "*";
			// Field order is name, urlid, tvdbcode, address, id, status. Empty ids become "*" and
			// status is "o" for "ongoing" and "e" for anything else, e.g. "|Lost|*|*|*|*|e|"
			// before base64 encoding.
			String magic_code = "|" + serial_name + "|" + idtvr + "|" + idtvdb + "|" + idsf + "|" + idit + "|" + status + "|";
			return Crypto.base64encode(magic_code);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns false when no row exists or on any error. The finally block closes all three
	 * resources even after the return, and closing the already-closed statement again has no
	 * effect under JDBC.
	 */
	public static boolean isTranscodingEnabled(String serial_name) {
		Connection conn = null;
		PreparedStatement query = null;
		ResultSet res = null;
		boolean trans = false;
		try {
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT transcode FROM TVSerial WHERE name =?");
			query.setString(1, serial_name);
			res = query.executeQuery();
			if (res.next()) {
				trans = res.getBoolean(1);
			} else {
				trans = false;
			}
			query.close();
			return trans;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (res != null) {
					res.close();
				}
				if (query != null) {
					query.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns "" for a missing row, a NULL archiveFolder or a database error.
	 */
	public static String getStorageFolder(String serial_name) {
		String folder = "";
		try {
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			PreparedStatement query = conn.prepareStatement("SELECT archiveFolder FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			ResultSet res = query.executeQuery();
			if (res.next()) {
				folder = res.getString(1);
			}
			query.close();
			res.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (folder == null)
			return "";
		else
			return folder;
	}

	/**
	 * Same lookup as getStorageFolder, but reads subfolder instead of archiveFolder.
	 */
	public static String getTempFolder(String serial_name) {
		String folder = "";
		try {
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			PreparedStatement query = conn.prepareStatement("SELECT subfolder FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			ResultSet res = query.executeQuery();
			if (res.next()) {
				folder = res.getString(1);
			}
			query.close();
			res.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (folder == null)
			return "";
		else
			return folder;
	}

	/**
	 * Unlike the two folder lookups above, a NULL lastviewed is returned as null rather than "".
	 */
	public static String getLastViewedEpisode(String serial_name) {
		String lastViewed = "";
		try {
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			PreparedStatement query = conn.prepareStatement("SELECT lastviewed FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			ResultSet res = query.executeQuery();
			if (res.next()) {
				lastViewed = res.getString(1);
			}
			query.close();
			res.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastViewed;
	}
}

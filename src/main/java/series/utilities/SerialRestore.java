/*
 * Restores the series database from an XML backup chosen by the user, after a confirmation dialog.
 * It drops every table except ItasaBlog, recreates TVSerial and ItasaSubtitles, then streams the
 * file with StAX. The child elements of each Serial element are gathered into local variables.
 * When that Serial closes, one TVSerial row is inserted and that series' SERIES and SUBS tables
 * are created. Last, it reads TVSerial back in name order, rebuilds or refreshes the TVSeriesTab
 * tree, saves it to serial.dat and reports how many rows were counted. The fields reader and eve
 * carry parser state between the loop and the finally block.
 */
package series.utilities;

import Objects.FeedNode;

import core.UI;

import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import series.TVSeriesTab;
import series.objects.SerialTree;

import utilities.FeedManager;

public class SerialRestore {

	FeedNode new_node = null;
	XMLStreamReader reader = null;
	boolean cart_open = false;
	/**
	 * Starts at a value other than XMLStreamReader.END_DOCUMENT so the parse loop below runs at
	 * least once; the loop leaves it at END_DOCUMENT when it finishes.
	 */
	int eve = 7;

	public void doRestore() {

		Connection conn = null;
		FileInputStream in = null;
		try {
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			JFileChooser fc = new JFileChooser();
			fc.setCurrentDirectory(new File(System.getProperty("user.home")));
			fc.setFileFilter(new FileFilter() {

				@Override
				public boolean accept(File f)
				{
					// Accepts directories so the user can browse through folders, and also any
					// file whose name ends in ".xml" in any letter case.
					if (!f.getName().toLowerCase().endsWith(".xml") && f.isDirectory() == false)
					{
						return false;
					}
					return true;

				}

				@Override
				public String getDescription() {
					return "Backup Files";
				}

			});
			// Rejects overwriting unless the Yes button is pressed: showConfirmDialog returns
			// YES_OPTION, which has the same value (0) as OK_OPTION, while No and Cancel fall
			// through and nothing is changed.
			int answer = JOptionPane.showConfirmDialog(null, "Importing a backup file you will overwrite all your current series. Continue?");
			if (answer == JOptionPane.OK_OPTION) {
				int returnValue = fc.showOpenDialog(null);
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					// drop every table except ItasaBlog
					Statement query = conn.createStatement();
					// The names come from the schema, so the per-series SERIES and SUBS tables,
					// whose names are not listed anywhere, go too. An error from here on leaves
					// the database partly restored.
					ResultSet tables = query.executeQuery("select name from sqlite_master where type = 'table' and tbl_name <> 'ItasaBlog'");
					// The names are collected in full and the ResultSet is closed before any table
					// is dropped, so the schema is not changed while sqlite_master is still being
					// read.
					java.util.ArrayList<String> names = new java.util.ArrayList<String>();
					while (tables.next())
						names.add(tables.getString(1));
					tables.close();
					for (String table : names)
						query.executeUpdate("drop table `" + table.replace("`", "``") + "`");
					query.close();

					// create tables
					query = conn.createStatement();
					// The columns are mostly untyped, which SQLite allows. Their order is the one
					// the INSERT below binds by position, so a new column has to be added in both
					// places.
					query.executeUpdate("create table IF NOT EXISTS TVSerial(name,address,id,torrent,subs,tname,feednews,autodownload,subfolder, HD boolean, LD boolean, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL boolean, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount int,lastvisit,itasaSync boolean,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode)");
					query.executeUpdate("create table IF NOT EXISTS ItasaSubtitles(sub,date,unique(sub,date));");
					query.close();

					File f = fc.getSelectedFile();
					XMLInputFactory factory = XMLInputFactory.newInstance();
					// do not resolve DTDs or external entities from the backup file
					factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

					in = new FileInputStream(f);
					// Kept in a field rather than a local so the finally block can close it even
					// when parsing fails.
					reader = factory.createXMLStreamReader(in, "UTF-8");

					// temp vars
					String name = "";
					String idSF = "";
					String id = "";
					String torrent_address = "";
					String torrent_name = "";
					String subtitles = "";
					String feednews = "";
					String autodownload = "";
					String folder = "";
					String ld = "1";
					String hd = "1";
					String url_code = "";
					String forum = "";
					String addicted = "";
					String tvdbcode = "";
					String lastviewed = "";
					String webdl = "1";
					String status = "";
					String archiveFolder = "";
					String downloadFilter = "";
					String viewcount = "";
					String itasaSync = "";
					String torrent1URL = "";
					String torrent2URL = "";
					String torrent3URL = "";
					String quality = "";
					String alias = "";
					String panels = "Subtitles and torrents";
					String transcode = "0";
					boolean serial = false;

					while (eve != XMLStreamReader.END_DOCUMENT) {

						eve = reader.next();
						if (eve == XMLStreamReader.START_ELEMENT) {
							// Elements are read only between a Serial start tag and its end tag.
							// getElementText consumes the text and the matching end tag, so those
							// child end tags never reach the END_ELEMENT check below.
							if (reader.getLocalName().equals("Serial")) {
								serial = true;
							}
							if (serial) {
								if (reader.getLocalName().equals("name")) {
									name = reader.getElementText();
								} else if (reader.getLocalName().equals("idSF")) {
									idSF = reader.getElementText();
								} else if (reader.getLocalName().equals("id")) {
									id = reader.getElementText();
								} else if (reader.getLocalName().equals("torrent_address")) {
									torrent_address = reader.getElementText();
								} else if (reader.getLocalName().equals("torrent_name")) {
									torrent_name = reader.getElementText();
								} else if (reader.getLocalName().equals("subtitles")) {
									subtitles = reader.getElementText();
								} else if (reader.getLocalName().equals("feednews")) {
									feednews = reader.getElementText();
								} else if (reader.getLocalName().equals("autodownload")) {
									autodownload = reader.getElementText();
								} else if (reader.getLocalName().equals("folder")) {
									folder = reader.getElementText();
								} else if (reader.getLocalName().equals("ld")) {
									ld = reader.getElementText();
								} else if (reader.getLocalName().equals("hd")) {
									hd = reader.getElementText();
								} else if (reader.getLocalName().equals("url_code")) {
									url_code = reader.getElementText();
								} else if (reader.getLocalName().equals("forum")) {
									forum = reader.getElementText();
								} else if (reader.getLocalName().equals("addicted")) {
									addicted = reader.getElementText();
								} else if (reader.getLocalName().equals("tvdbcode")) {
									tvdbcode = reader.getElementText();
								} else if (reader.getLocalName().equals("lastviewed")) {
									lastviewed = reader.getElementText();
								} else if (reader.getLocalName().equals("webdl")) {
									webdl = reader.getElementText();
								} else if (reader.getLocalName().equals("status")) {
									status = reader.getElementText();
								} else if (reader.getLocalName().equals("archiveFolder")) {
									archiveFolder = reader.getElementText();
								} else if (reader.getLocalName().equals("downloadFilter")) {
									downloadFilter = reader.getElementText();
								} else if (reader.getLocalName().equals("viewCount")) {
									viewcount = reader.getElementText();
								} else if (reader.getLocalName().equals("itasaSync")) {
									itasaSync = reader.getElementText();
								} else if (reader.getLocalName().equals("torrent1URL")) {
									torrent1URL = reader.getElementText();
								} else if (reader.getLocalName().equals("torrent2URL")) {
									torrent2URL = reader.getElementText();
								} else if (reader.getLocalName().equals("torrent3URL")) {
									torrent3URL = reader.getElementText();
								} else if (reader.getLocalName().equals("quality")) {
									quality = reader.getElementText();
								} else if (reader.getLocalName().equals("alias")) {
									alias = reader.getElementText();
								} else if (reader.getLocalName().equals("panels")) {
									panels = reader.getElementText();
								} else if (reader.getLocalName().equals("transcode")) {
									transcode = reader.getElementText();
								}
							}
						}

						if (eve == XMLStreamReader.END_ELEMENT) {
							if (reader.getLocalName().equals("Serial")) {
								serial = false;
								// One statement is prepared per series. Parameters 5 and 6 are set
								// out of order but still match subs and tname. nextEpisode,
								// lastAiredEpisode and lastvisit are always stored as empty
								// strings.
								PreparedStatement stat = conn.prepareStatement("INSERT INTO TVSerial(name,address,id,torrent,subs,tname,feednews,autodownload,subfolder, HD, LD, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount,lastvisit,itasaSync,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
								stat.setString(1, name);
								stat.setString(2, idSF);
								stat.setString(3, id);
								stat.setString(4, torrent_address);
								stat.setString(6, torrent_name);
								stat.setString(5, subtitles);
								stat.setString(7, feednews);
								stat.setString(8, autodownload);
								stat.setString(9, folder);
								stat.setString(10, ld);
								stat.setString(11, hd);
								stat.setString(12, url_code);
								stat.setString(13, forum);
								stat.setString(14, addicted);
								stat.setString(15, tvdbcode);
								stat.setString(16, lastviewed);
								stat.setString(17, webdl);
								stat.setString(18, status);
								stat.setString(19, archiveFolder);
								stat.setString(20, downloadFilter);
								stat.setString(21, "");
								stat.setString(22, "");
								stat.setString(23, viewcount);
								stat.setString(24, "");
								stat.setString(25, itasaSync);
								stat.setString(26, torrent1URL);
								stat.setString(27, torrent2URL);
								stat.setString(28, torrent3URL);
								stat.setString(29, quality);
								// An empty alias falls back to the series name, e.g. alias "" with
								// name "Lost" stores alias "Lost".
								if (!alias.equals("")) {
									stat.setString(30, alias);
								} else {
									stat.setString(30, name);
								}
								stat.setString(31, panels);
								stat.setString(32, transcode);

								stat.executeUpdate();
								stat.close();

								// backticks inside the identifier are doubled so the name stays quoted
								String tableName = name.replace("`", "``");
								query = conn.createStatement();
								// For a series named Lost this creates LostSERIES and LostSUBS. IF
								// NOT EXISTS lets a repeated name in the backup pass without an
								// error.
								query.executeUpdate("create table IF NOT EXISTS `" + tableName + "SERIES`(torrent,date,unique(torrent,date));");
								query.executeUpdate("create table IF NOT EXISTS `" + tableName + "SUBS`(sub,date,unique(sub,date));");
								query.close();
							}
						}

					}

					query = conn.createStatement();
					// Rows come back sorted by name, and column 1 (name) becomes each tree node's
					// label.
					ResultSet rs = query.executeQuery("SELECT * FROM TVSerial ORDER BY name;");

					int c = 0;

					// With no model loaded, no rows are counted, so c stays 0 and the dialog
					// reports "0 series imported" even though the rows were inserted.
					if (TVSeriesTab.model != null) {
						FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
						// When the tree already has children, this loop only counts rows. The
						// nodes it builds are not added to the model, and
						// SerialTree.synchronizeTree is then called on the existing tree.
						if (root.getChildCount() > 0) {
							// refresh tree
							while (rs.next()) {
								FeedNode new_node = new FeedNode(rs.getString(1));
								new_node.setAllowsChildren(false);
								c++;
							}
							query.close();
							rs.close();
							SerialTree.synchronizeTree();
							FeedManager.saveFeeds(TVSeriesTab.model, "serial.dat");
						} else {
							// simply create the tree
							TVSeriesTab.model.setRoot(new FeedNode("Series"));
							FeedNode root2 = (FeedNode) TVSeriesTab.model.getRoot();

							while (rs.next()) {
								FeedNode new_node = new FeedNode(rs.getString(1));
								new_node.setAllowsChildren(false);
								TVSeriesTab.model.insertNodeInto(new_node, root2, root2.getChildCount());
								c++;
							}
							query.close();
							rs.close();
						}
					}

					// Saves again, after either branch; the refresh branch has already saved once.
					FeedManager.saveFeeds(TVSeriesTab.model, "serial.dat");

					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					JOptionPane.showMessageDialog(null, c + " series imported", "info", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} catch (Exception e) {
			// The wait cursor set earlier is reset here, so a failure does not leave the frame
			// busy. The exception message is shown as-is.
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		} finally {
			// Each resource is closed in its own try, so a failure closing the reader still lets
			// the stream and the connection be closed.
			try {
				if (reader != null)
					reader.close();
			} catch (Exception ex) {
			}
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ex) {
			}
		}
	}
}

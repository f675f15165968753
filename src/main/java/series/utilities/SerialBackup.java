/*
 * Exports every series in the tree to an XML file chosen by the user, reading each series' full
 * row from the SQLite database in the program folder. The tree is walked breadth first after it is
 * synchronised, and each node that does not allow children is treated as a series whose name keys
 * a TVSerial lookup. Each row becomes a Serial element with one child element per exported column,
 * inside a Serials root. Open resources are closed in the finally block, whatever the outcome.
 */
package series.utilities;

import Objects.FeedNode;

import core.UI;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import series.objects.SerialTree;

public class SerialBackup {

	/**
	 * The tree whose leaves name the series to export; it is given at construction and read on
	 * each backup.
	 */
	private DefaultTreeModel model = null;
	/**
	 * Kept as a field so the finally block can close it; it holds the writer of the latest backup.
	 */
	XMLStreamWriter writer = null;

	public SerialBackup(DefaultTreeModel d) {
		model = d;
	}

	public void doBackup() {
		Connection conn = null;
		FileOutputStream out = null;
		PreparedStatement query = null;
		ResultSet res = null;
		try {
			// The connection is opened before the file chooser, so it exists even when the user
			// cancels; finally closes it in that case too.
			conn = DriverManager.getConnection("jdbc:sqlite://"
			        + UI.programFolder + "serial.db");
			JFileChooser fc = new JFileChooser();
			fc.setCurrentDirectory(new File(System.getProperty("user.home")));
			int i = fc.showSaveDialog(null);
			if (i == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				XMLOutputFactory factory = XMLOutputFactory.newInstance();
				// ".xml" is always appended, so choosing "backup.xml" writes "backup.xml.xml".
				out = new FileOutputStream(f + ".xml");
				writer = factory.createXMLStreamWriter(out, "UTF-8");
				writer.writeStartDocument();
				writer.writeStartElement("Serials");

				// Runs before the root is read, so the walk sees the tree after synchronisation.
				SerialTree.synchronizeTree();

				FeedNode root = (FeedNode) model.getRoot();
				Enumeration<?> e = root.breadthFirstEnumeration();
				while (e.hasMoreElements()) {
					FeedNode nod = (FeedNode) e.nextElement();
					String serial_name = nod.getUserObject().toString();
					// Only nodes that do not allow children are written; other nodes are passed
					// over, but their children are still reached by the walk.
					if (!nod.getAllowsChildren()) {

						writer.writeStartElement("Serial");
						query = conn
						        .prepareStatement("SELECT * FROM TVSerial WHERE name = ?");
						query.setString(1, serial_name);
						res = query.executeQuery();
						// next() is called once and its result is not checked, so each name is
						// expected to match a row; with several matches only the first is
						// exported.
						res.next();
						// Columns are read by position, so they depend on the TVSerial column
						// order; columns 21, 22 and 24 are not exported, and column 5 feeds
						// subtitles while 6 feeds torrent_name.
						String name = res.getString(1);
						String idSF = res.getString(2);
						String id = res.getString(3);
						String torrent_address = res.getString(4);
						String torrent_name = res.getString(6);
						String subtitles = res.getString(5);
						String feednews = res.getString(7);
						String autodownload = res.getString(8);
						String folder = res.getString(9);
						String ld = res.getString(10);
						String hd = res.getString(11);
						String urlcode = res.getString(12);
						String forum = res.getString(13);
						String addicted = res.getString(14);
						String tvdbcode = res.getString(15);
						String lastviewed = res.getString(16);
						String webdl = res.getString(17);
						String status = res.getString(18);
						String archiveFolder = res.getString(19);
						String downloadFilter = res.getString(20);
						String viewCount = res.getString(23);
						String itsync = res.getString(25);
						String torr1 = res.getString(26);
						String torr2 = res.getString(27);
						String torr3 = res.getString(28);
						String quality = res.getString(29);
						String alias = res.getString(30);
						String panels = res.getString(31);
						String transcode = res.getString(32);

						// Every column but the name, which matched, is defaulted to empty, as the
						// writer takes no null.
						if (idSF == null)
							idSF = "";
						if (id == null)
							id = "";
						if (torrent_address == null)
							torrent_address = "";
						if (torrent_name == null)
							torrent_name = "";
						if (subtitles == null)
							subtitles = "";
						if (feednews == null)
							feednews = "";
						if (autodownload == null)
							autodownload = "";
						if (folder == null)
							folder = "";
						if (ld == null)
							ld = "";
						if (hd == null)
							hd = "";
						if (webdl == null)
							webdl = "";
						if (status == null)
							status = "";
						if (downloadFilter == null)
							downloadFilter = "";
						if (viewCount == null)
							viewCount = "";
						if (itsync == null)
							itsync = "";
						if (torr1 == null)
							torr1 = "";
						if (torr2 == null)
							torr2 = "";
						if (torr3 == null)
							torr3 = "";
						if (quality == null)
							quality = "";
						if (alias == null)
							alias = "";
						if (panels == null)
							panels = "";
						if (transcode == null)
							transcode = "";
						if (urlcode == null)
							urlcode = "";
						if (forum == null)
							forum = "";
						if (addicted == null)
							addicted = "";
						if (tvdbcode == null)
							tvdbcode = "";
						if (lastviewed == null)
							lastviewed = "";
						if (archiveFolder == null)
							archiveFolder = "";

						// Most values go in CDATA sections, while subtitles, autodownload, ld, hd,
						// webdl, viewCount, itasaSync and transcode are written as escaped
						// characters. The element names and their order make up the file format,
						// which differs from the column order.
						writer.writeStartElement("name");
						writer.writeCData(name);
						writer.writeEndElement();

						writer.writeStartElement("idSF");
						writer.writeCData(idSF);
						writer.writeEndElement();

						writer.writeStartElement("id");
						writer.writeCData(id);
						writer.writeEndElement();

						writer.writeStartElement("torrent_address");
						writer.writeCData(torrent_address);
						writer.writeEndElement();

						writer.writeStartElement("torrent_name");
						writer.writeCData(torrent_name);
						writer.writeEndElement();

						writer.writeStartElement("subtitles");
						writer.writeCharacters(subtitles);
						writer.writeEndElement();

						writer.writeStartElement("feednews");
						writer.writeCData(feednews);
						writer.writeEndElement();

						writer.writeStartElement("autodownload");
						writer.writeCharacters(autodownload);
						writer.writeEndElement();

						writer.writeStartElement("folder");
						writer.writeCData(folder);
						writer.writeEndElement();

						writer.writeStartElement("ld");
						writer.writeCharacters(ld);
						writer.writeEndElement();

						writer.writeStartElement("hd");
						writer.writeCharacters(hd);
						writer.writeEndElement();

						writer.writeStartElement("url_code");
						writer.writeCData(urlcode);
						writer.writeEndElement();

						writer.writeStartElement("forum");
						writer.writeCData(forum);
						writer.writeEndElement();

						writer.writeStartElement("addicted");
						writer.writeCData(addicted);
						writer.writeEndElement();

						writer.writeStartElement("tvdbcode");
						writer.writeCData(tvdbcode);
						writer.writeEndElement();

						writer.writeStartElement("lastviewed");
						writer.writeCData(lastviewed);
						writer.writeEndElement();

						writer.writeStartElement("webdl");
						writer.writeCharacters(webdl);
						writer.writeEndElement();

						writer.writeStartElement("status");
						writer.writeCData(status);
						writer.writeEndElement();

						writer.writeStartElement("downloadFilter");
						writer.writeCData(downloadFilter);
						writer.writeEndElement();

						writer.writeStartElement("archiveFolder");
						writer.writeCData(archiveFolder);
						writer.writeEndElement();

						writer.writeStartElement("viewCount");
						writer.writeCharacters(viewCount);
						writer.writeEndElement();

						writer.writeStartElement("itasaSync");
						writer.writeCharacters(itsync);
						writer.writeEndElement();

						writer.writeStartElement("torrent1URL");
						writer.writeCData(torr1);
						writer.writeEndElement();

						writer.writeStartElement("torrent2URL");
						writer.writeCData(torr2);
						writer.writeEndElement();

						writer.writeStartElement("torrent3URL");
						writer.writeCData(torr3);
						writer.writeEndElement();

						writer.writeStartElement("quality");
						writer.writeCData(quality);
						writer.writeEndElement();

						writer.writeStartElement("alias");
						writer.writeCData(alias);
						writer.writeEndElement();

						writer.writeStartElement("panels");
						writer.writeCData(panels);
						writer.writeEndElement();

						writer.writeStartElement("transcode");
						writer.writeCharacters(transcode);
						writer.writeEndElement();

						// Closes the Serial element; the statement and result set are closed per
						// series, so only the current pair is open.
						writer.writeEndElement();
						res.close();
						query.close();
					}
				}
				// XMLStreamWriter.close does not close the underlying stream, so out is closed
				// separately after it.
				writer.writeEndElement();
				writer.writeEndDocument();
				writer.close();
				out.close();

				JOptionPane.showMessageDialog(null,
				        "series succesfully exported", "info",
				        JOptionPane.INFORMATION_MESSAGE);
			}

		} catch (Exception e) {
			// Any failure, including one midway through the walk, ends the export with an error
			// dialog and leaves whatever was already written in the file.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",
			        JOptionPane.ERROR_MESSAGE);
		} finally {
			// Each resource is closed in its own try so one failing close does not skip the rest;
			// closing a JDBC object already closed in the loop is a no-op, and errors from closing
			// the writer or stream again are ignored.
			try { if (res != null) res.close(); } catch (Exception ignored) {}
			try { if (query != null) query.close(); } catch (Exception ignored) {}
			try { if (writer != null) writer.close(); } catch (Exception ignored) {}
			try { if (out != null) out.close(); } catch (Exception ignored) {}
			try { if (conn != null) conn.close(); } catch (Exception ignored) {}
		}
	}
}

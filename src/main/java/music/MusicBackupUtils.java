package music;

import core.UI;

import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import utilities.FeedManager;

/**
 * Exports the Artist table to an XML file and restores it from one. After a restore it brings the
 * music tree in line with the table.
 */
public class MusicBackupUtils {

    XMLStreamWriter writer = null; // where to write
	
	/**
	 * Holds the last parser event. It starts at START_DOCUMENT so the restore loop in doRestore
	 * runs, and that loop ends once this field reaches END_DOCUMENT.
	 */
	int eve = XMLStreamConstants.START_DOCUMENT; // pointer to the actual xml element/tag
    /**
     * The field order here must match the INSERT column list and parameter order in doRestore, and
     * the element names written by doBackup.
     */
    ArrayList<MusicField> array = new ArrayList<>();

    public MusicBackupUtils() {
		StringTokenizer st = new StringTokenizer("id,name,folder", ",");
		while (st.hasMoreTokens()) {
			MusicField mb = new MusicField();
			mb.setFieldName(st.nextToken());
			array.add(mb);
		}
	}

    public void doBackup() {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db")) {
            JFileChooser fc = new JFileChooser();
			// Start in the user's home directory
			fc.setCurrentDirectory(new File(System.getProperty("user.home")));

			// Now open chooser
			if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                // ".xml" is always appended below, so choosing "artists.xml" writes
                // "artists.xml.xml".
                File f = fc.getSelectedFile(); // Open and Save both use getSelectedFile to return the selected file
                // setup the xml factory
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                // get a writer for the desired output file
                try (FileOutputStream out = new FileOutputStream(f + ".xml")) {
				writer = factory.createXMLStreamWriter(out, "UTF-8");
				// give the xml file a header
				writer.writeStartDocument();
				writer.writeStartElement("Artists");
                // prepare the search
                PreparedStatement query = conn.prepareStatement("SELECT * FROM Artist");
                // execute the query
                ResultSet res = query.executeQuery();
                // get all rows
                while (res.next()) {
                    // write an Artist XML element
                    writer.writeStartElement("Artist");
                    // write all field (columns) of the actual row
                    for (MusicField st : array) {
                        // Columns are read by name, so each field name must be an Artist column.
                        String s = res.getString(st.getFieldName());
                        writer.writeStartElement(st.getFieldName());
                        // CDATA keeps characters such as & and < in names and paths verbatim
                        // instead of escaping them.
                        writer.writeCData(s);
                        writer.writeEndElement();
                    }
                    // close Artist element
                    writer.writeEndElement();
				}
				res.close();
                query.close();
				// Closes the Artists root element before the document is ended.
				writer.writeEndElement();
				writer.writeEndDocument();
				// close the all
				writer.close();
				out.close();
                }
                JOptionPane.showMessageDialog(null, "Artists succesfully exported","info", JOptionPane.INFORMATION_MESSAGE);
            }
		} catch (Exception e) {
			e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(),"error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Every existing artist is deleted before the file is even opened. A failure after that leaves
	 * only the artists inserted so far.
	 */
	public void doRestore() {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db")) {
            JFileChooser fc = new JFileChooser();
			// Start in the user's home directory
			fc.setCurrentDirectory(new File(System.getProperty("user.home")));
			// Show only XML backup files and directories
			fc.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					if (f.getName().toLowerCase().endsWith(".xml") || f.isDirectory()) {
						return true;
					}
					return false;
				}

				// The description of this filter
				@Override
				public String getDescription() {
					return "Backup Files";
				}
			});
            // OK_OPTION and YES_OPTION are both 0, so "Yes" passes. The file chooser opens only
            // after this confirmation, and cancelling either dialog leaves the table untouched.
            if (JOptionPane.showConfirmDialog(null, "Importing a backup file you will overwrite all your current artists. Continue?") == JOptionPane.OK_OPTION
				// Now open chooser
				&& fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				//set the waiting cursor
				UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Delete all artists
                Statement query = conn.createStatement();
                query.executeUpdate("DELETE FROM Artist");
				query.close();
				// get the selected file
				File f = fc.getSelectedFile(); // Open and Save both use getSelectedFile to return the selected file
				// setup the factory
				XMLInputFactory factory = XMLInputFactory.newInstance();
				// no DTDs or external entities in backup files
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				// The parser neither processes DTDs nor resolves external entities; backup files
				// need neither.
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				// reader
				int c = 0; // artist counter... only informative
				try (FileInputStream in = new FileInputStream(f)) {
                XMLStreamReader reader = factory.createXMLStreamReader(in, "UTF-8");

				// Field elements count only while inside an Artist element; the same names
				// elsewhere are ignored.
				boolean movie = false; // is there any artist in process?
                while (eve != XMLStreamConstants.END_DOCUMENT) { // until end of the XML DOCUMENT
					eve = reader.next();
					if (eve == XMLStreamConstants.START_ELEMENT) {
                        if (reader.getLocalName().equals("Artist")) {
                            // new artist detected
							movie = true;
							// Counts Artist start tags, not successful inserts.
							c++;
						}
						if (movie) {
                            // an artist has started
                            // let's build the actual artist
                            for (MusicField mb : array) {
								// getElementText reads up to the field's end tag, and it throws if
								// the field contains child elements.
								if (reader.getLocalName().equals(mb.getFieldName())) {
									// Values are not cleared between artists. A field missing from
									// one Artist keeps the previous artist's value.
									mb.setFieldValue(reader.getElementText());
								}
							}
						}
					}
					if (eve == XMLStreamConstants.END_ELEMENT) {
                        if (reader.getLocalName().equals("Artist")) {
                            // we are at the end of the artist (closing Artist XML element)
							movie = false;
                            // compose the query string
                            String qs = "INSERT INTO Artist(id,name,folder) VALUES(";
							// Builds one placeholder per field, for example "(?,?,?)" for the
							// three fields.
							for (int i = 0; i < array.size(); i++) {
								qs += "?";
								if (i != array.size() - 1) {
									qs += ",";
								}
							}
							qs += ")";
                            // prepare statement
                            PreparedStatement stat = conn.prepareStatement(qs);
							// set fields values
							for (int i = 1; i <= array.size(); i++) {
								// JDBC parameters are 1-based, hence i - 1.
								stat.setString(i, array.get(i - 1).getFieldValue());
							}
							// insert the artist
							stat.executeUpdate();
							// close the statement
							stat.close();
						}
					}
				}
				reader.close();
				}
                // The tree is rebuilt from the table so restored artists appear and deleted ones
                // vanish.
                synchronizeTree();
                JOptionPane.showMessageDialog(null, c + " artists imported","info", JOptionPane.INFORMATION_MESSAGE);
            }
		} catch (Exception e) {
			e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(),"error", JOptionPane.ERROR_MESSAGE);
		} finally {
			// The cursor is reset even after an error or a cancelled dialog.
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	}

    /**
     * Adds a leaf under the root for every Artist row whose id is not in the tree. It then removes
     * leaves whose id is no longer in the table and saves the tree to music.dat. Nodes that allow
     * children are left as they are.
     */
    public static void synchronizeTree() {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db")) {
            Statement query = conn.createStatement();
            ResultSet rs = query.executeQuery("SELECT * FROM Artist ORDER BY name");
            ArrayList<Artist> artists = new ArrayList<>();
            MusicNode root = (MusicNode) MusicTab.model.getRoot();
			while (rs.next()) {
                Artist m = new Artist();
				// Column positions assume that SELECT * returns id, name, folder in that order.
				m.setId(rs.getString(1));
				m.setComplete_name(rs.getString(2));
				m.setFolder(rs.getString(3));
				artists.add(m);
			}
            // close ResultSet and Statement
            query.close();
			rs.close();
            for (Artist sn : artists) {
                // search for each artist in DB whether it can be found within the JTree
                // if so return else add a new node at the end
				boolean found = false;
                Enumeration<?> en2 = root.breadthFirstEnumeration();
                while (en2.hasMoreElements()) {
					MusicNode nod = (MusicNode) en2.nextElement();
					// Only leaves (nodes that don't allow children) stand for artists.
					if (nod.getAllowsChildren() == false) {
                        // check by id not by name (because names can be duplicated)
                        // TODO make it more robust
                        if (sn.getId().equals(nod.getId())) {
							found = true;
							break;
						}
					}
				}
				if (found == false) {
                    MusicNode new_node = new MusicNode(sn.getComplete_name());
					new_node.setId(sn.getId());
					new_node.setAllowsChildren(false);
					
					// New artists are always appended under the root, not inside any folder.
					MusicTab.model.insertNodeInto(new_node, root, root.getChildCount());
				}
			}
			root = (MusicNode) MusicTab.model.getRoot();
			Enumeration<?> en2 = root.breadthFirstEnumeration();
			ArrayList<MusicNode> stale = new ArrayList<>();
			while (en2.hasMoreElements()) {
				MusicNode nod = (MusicNode) en2.nextElement();
                boolean found = false; // check whether the artist is still inside the db
                if (!nod.getAllowsChildren()) {
					for (Artist sn : artists) {
                        // check by id not by name (because names can be duplicated)
                        // TODO make it more stable
                        if (sn.getId().equals(nod.getId())) {
							found = true;
							break;
						}
					}
                    if (found == false) {
						// the artist was not found so we should delete this node
						stale.add(nod);
					}
				}
			}
			for (MusicNode nod : stale) {
				MusicTab.model.removeNodeFromParent(nod);
			}
			// update music.dat
			FeedManager.saveFeeds(MusicTab.model, "music.dat");
		} catch (Exception e) {
			e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(),"error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Holds the name and the last read value of one Artist column.
	 */
	private class MusicField {

        // a MusicField holds the name and value of one column of an Artist row
        String fieldName = "";
		String fieldValue = "";

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldValue() {
			return fieldValue;
		}

		public void setFieldValue(String fieldValue) {
			this.fieldValue = fieldValue;
		}

	}
}

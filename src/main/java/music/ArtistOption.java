/*
 * Shows a modal dialog for one artist's settings in music.db, where the stored folder can be
 * viewed, changed through a directory chooser and saved. The artist row is found by id when the
 * constructor was given a non-empty id, and by name otherwise. Both the initial read and the Save
 * update use the same key and one connection. Because the dialog is modal, setVisible blocks until
 * Save disposes it or the user closes it, and only then is the connection closed.
 */
package music;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class ArtistOption implements ActionListener
{
	/**
	 * The dialog's fixed width and height in pixels, also used to center it on screen.
	 */
	final static int larghezza = 600;  final static int altezza = 300;
	JDialog jd = new JDialog();
	/**
	 * An empty id means the artist is looked up and updated by name instead.
	 */
	String artist_id = "";
	String artist_name = "";
	
	public ArtistOption(String artist_id, String artist_name)
	{
		this.artist_id = artist_id;
		this.artist_name = artist_name;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{	
			JTabbedPane options = new JTabbedPane();
			Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension screenSize = kit.getScreenSize();
			int screenHeight = screenSize.height;
			int screenWidth = screenSize.width;
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle("Artist options");
			jd.setSize(larghezza,altezza);
			// Centers the dialog; on a 1920 by 1080 screen this gives (1920 - 600) / 2 = 660 and
			// (1080 - 300) / 2 = 390.
			jd.setLocation((screenWidth - larghezza)/2,(screenHeight - altezza)/2);
			jd.setIconImage(kit.getImage(getClass().getResource("/TV/options.png")));
			
			// The connection stays open while the dialog is shown because the Save handler reuses it.
			Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"music.db");
			try
			{
			PreparedStatement query = null;
			if(artist_id.length()!= 0)
			{
				query = conn.prepareStatement("SELECT * FROM Artist WHERE id = ?");
				query.setString(1, artist_id);
			}
			else
			{
				query = conn.prepareStatement("SELECT * FROM Artist WHERE name = ?");
				query.setString(1, artist_name);
			}
			
			ResultSet rs = query.executeQuery();
			// The row's folder and id are read before the result set is closed; the id is read
			// back from the row, so it is shown even when the artist was looked up by name.
			String path = rs.getString("folder");
			String id = rs.getString("id");
			rs.close();
			query.close();
			
			JPanel mainFolderPanel = new JPanel();
			mainFolderPanel.add(new JLabel("Artist folder: "));
			final JTextField videoBox = new JTextField();
			videoBox.setPreferredSize(new Dimension(350,25));
			JButton sel1 = new JButton("Select");
			sel1.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// The chooser opens at the currently stored folder, not at the text
						// field's value.
						fc.setCurrentDirectory(new File(path));
						if(fc.showOpenDialog(jd) == JFileChooser.APPROVE_OPTION) videoBox.setText(fc.getSelectedFile().getPath());
					}
					catch(Exception ex){JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}
			});
			videoBox.setText(path);
			// The field is read-only, so the folder can only be changed through the directory
			// chooser.
			videoBox.setEditable(false);
			mainFolderPanel.add(sel1);
			mainFolderPanel.add(videoBox);

			JPanel okPanel = new JPanel();		
			JButton okButton = new JButton("Save");
			okButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						PreparedStatement query = null;
						// The row is chosen by the same id-or-name rule as the initial query, so
						// the update reaches the artist that was shown.
						if(artist_id.length() != 0)
						{
							query = conn.prepareStatement("UPDATE Artist SET folder=? WHERE id =?");
							query.setString(1, videoBox.getText());
							query.setString(2, artist_id);
						}
						else
						{
							query = conn.prepareStatement("UPDATE Artist SET folder=? WHERE name =?");
							query.setString(1, videoBox.getText());
							query.setString(2, artist_name);
						}
						query.executeUpdate();
						query.close();
					}
					catch(Exception ex){ex.printStackTrace();JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
					// The dialog is disposed even when the update fails, which lets setVisible
					// return and the finally block close the connection.
					jd.dispose();
				}
			});	
			okPanel.add(okButton);
			
			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(new JLabel("ID: "+id));
			vbox.add(mainFolderPanel);
			vbox.add(Box.createVerticalStrut(10));
						
			JPanel contentPanel = new JPanel(new BorderLayout());		
			contentPanel.add(options, BorderLayout.CENTER);
			contentPanel.add(okPanel, BorderLayout.SOUTH);
			JPanel folderSettings = new JPanel();
			folderSettings.add(vbox);
			options.addTab("Folders", folderSettings);
			jd.setContentPane(contentPanel);
			jd.setVisible(true);		
			}
			finally
			{
				// Runs once the modal dialog is closed, or at once if building the dialog throws.
				conn.close();
			}
		}catch(Exception ex){ex.printStackTrace();JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
	}
}

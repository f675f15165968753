/*
 * Shows a modal dialog with a movie's id, title and RSS feed address read from the Movies table of
 * movies.db. On Save it writes the trimmed feed text back to that movie's rss column. The lookup
 * connection is closed before the dialog opens, and Save opens its own. An unknown id ends in an
 * error message and no dialog.
 */
package movies;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Modal dialog to view and change a movie's own RSS feed (column rss). An empty feed means the
 * default movie feed of the settings is used.
 */
public class MovieOptions implements ActionListener
{
	/**
	 * Dialog width and height in pixels, also used to centre the dialog on the screen.
	 */
	final static int larghezza = 600;  final static int altezza = 300;
	JDialog jd = new JDialog();
	String movie_id = "";

	public MovieOptions(String movie_id)
	{
		this.movie_id = movie_id;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			JTabbedPane options = new JTabbedPane();
			Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension screenSize = kit.getScreenSize();
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle("Movie options");
			jd.setSize(larghezza,altezza);
			// On a 1920 by 1080 screen this places the dialog at ((1920 - 600) / 2, (1080 - 300) /
			// 2) = (660, 390).
			jd.setLocation((screenSize.width - larghezza)/2,(screenSize.height - altezza)/2);
			jd.setIconImage(kit.getImage(getClass().getResource("/TV/options.png")));

			Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
			PreparedStatement query = conn.prepareStatement("SELECT * FROM Movies WHERE id = ?");
			query.setString(1, movie_id);
			ResultSet rs = query.executeQuery();
			// Closes the result set, statement and connection before throwing, since the closing
			// code below is then skipped.
			if(!rs.next()) {rs.close(); query.close(); conn.close(); throw new Exception("Movie "+movie_id+" not found");}
			String title = rs.getString("title");
			String rss = rs.getString("rss");
			rs.close();
			query.close();
			conn.close();

			JPanel rssPanel = new JPanel();
			rssPanel.add(new JLabel("RSS Feed: "));
			// A NULL rss column shows as an empty field.
			final JTextField rssBox = new JTextField(rss == null ? "" : rss);
			rssBox.setPreferredSize(new Dimension(400,25));
			rssPanel.add(rssBox);

			JPanel okPanel = new JPanel();
			JButton okButton = new JButton("Save");
			okButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");
						PreparedStatement query = conn.prepareStatement("UPDATE Movies SET rss=? WHERE id =?");
						// Trimming stores whitespace-only input as "", the value the dialog
						// describes as using the default feed.
						query.setString(1, rssBox.getText().trim());
						query.setString(2, movie_id);
						query.executeUpdate();
						query.close();
						conn.close();
					}
					catch(Exception ex){ex.printStackTrace();JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
					// Disposes the dialog after Save even when the update failed and the error was
					// shown.
					jd.dispose();
				}
			});
			okPanel.add(okButton);

			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(new JLabel("ID: "+movie_id));
			vbox.add(new JLabel("Title: "+title));
			vbox.add(Box.createVerticalStrut(10));
			vbox.add(rssPanel);
			vbox.add(new JLabel("Leave empty to use the default RSS feed of the movie settings."));

			JPanel contentPanel = new JPanel(new BorderLayout());
			// The single RSS tab sits in a tabbed pane in the centre, with Save below it.
			contentPanel.add(options, BorderLayout.CENTER);
			contentPanel.add(okPanel, BorderLayout.SOUTH);
			JPanel rssSettings = new JPanel();
			rssSettings.add(vbox);
			options.addTab("RSS", rssSettings);
			jd.setContentPane(contentPanel);
			jd.setVisible(true);
		}catch(Exception ex){ex.printStackTrace();JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
	}
}

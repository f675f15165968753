/*
 * Shows a modal dialog with a console's folder, emulator and application paths read from the
 * Consoles table of games.db, and writes the edited paths back on Save. One connection is opened
 * when the action fires and stays open while the modal dialog is shown, because the Save handler
 * runs its update on it. Each path row pairs a text field with a Select button that opens a file
 * chooser, built by row.
 */
package games;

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
import javax.swing.JTextField;

/**
 * Modal dialog to view and change a console's ROMs folder, emulator and application.
 */
public class ConsoleOptions implements ActionListener {

	/**
	 * Built once per instance, so each action reuses this dialog and replaces its content pane.
	 */
	JDialog jd = new JDialog();
	String console_id = "";

	public ConsoleOptions(String console_id) {
		this.console_id = console_id;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle("Console options");
			jd.setSize(600, 300);
			// Centres the 600 by 300 dialog on the area given by UI.WIDTH and UI.HEIGHT; with a
			// width of 1600 the left edge is (1600 - 600) / 2 = 500.
			jd.setLocation((UI.WIDTH - 600) / 2, (UI.HEIGHT - 300) / 2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/options.png")));

			final Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");
			PreparedStatement query = conn.prepareStatement("SELECT folder,emulator,app FROM Consoles WHERE id = ?");
			query.setString(1, console_id);
			ResultSet rs = query.executeQuery();
			// When no row has this id the fields start empty, and a later Save updates no row.
			boolean found = rs.next();
			final JTextField folder = new JTextField(found ? GameUtilities.value(rs.getString("folder")) : "");
			final JTextField emulator = new JTextField(found ? GameUtilities.value(rs.getString("emulator")) : "");
			final JTextField app = new JTextField(found ? GameUtilities.value(rs.getString("app")) : "");
			rs.close();
			query.close();

			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(new JLabel("ID: " + console_id));
			vbox.add(row("Games folder: ", folder, JFileChooser.DIRECTORIES_ONLY));
			vbox.add(row("Emulator: ", emulator, JFileChooser.FILES_ONLY));
			vbox.add(row("Application: ", app, JFileChooser.FILES_ONLY));

			JButton okButton = new JButton("Save");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						PreparedStatement query = conn.prepareStatement("UPDATE Consoles SET folder=?,emulator=?,app=? WHERE id=?");
						query.setString(1, folder.getText());
						query.setString(2, emulator.getText());
						query.setString(3, app.getText());
						query.setString(4, console_id);
						query.executeUpdate();
						query.close();
						conn.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
					// The dialog closes after Save whether or not the update succeeded.
					jd.dispose();
				}
			});
			JPanel okPanel = new JPanel();
			okPanel.add(okButton);

			JPanel contentPanel = new JPanel(new BorderLayout());
			JPanel settings = new JPanel();
			settings.add(vbox);
			contentPanel.add(settings, BorderLayout.CENTER);
			contentPanel.add(okPanel, BorderLayout.SOUTH);
			jd.setContentPane(contentPanel);
			// Blocks until the modal dialog is disposed, so the connection is closed only after
			// Save has used it.
			jd.setVisible(true);
			conn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Builds a row from a label, a Select button and the field. The mode limits the chooser to
	 * folders or to files, and an approved choice replaces the field's text with the chosen full
	 * path.
	 */
	JPanel row(String label, final JTextField field, final int mode) {
		JPanel panel = new JPanel();
		panel.add(new JLabel(label));
		field.setPreferredSize(new Dimension(350, 25));
		JButton select = new JButton("Select");
		select.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(mode);
				// The chooser opens in the folder the field currently names.
				fc.setCurrentDirectory(new File(field.getText()));
				if (fc.showOpenDialog(jd) == JFileChooser.APPROVE_OPTION) {
					field.setText(fc.getSelectedFile().getPath());
				}
			}
		});
		panel.add(select);
		panel.add(field);
		return panel;
	}
}

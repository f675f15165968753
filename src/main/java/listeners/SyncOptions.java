/*
 * Shows a modal dialog where the user picks a sync folder and copies the program's data files into
 * it or out of it. The folder path lives in the shared preferences node UI.node under
 * "SyncFolder". The Select button stores it as soon as a directory is chosen, and each sync button
 * stores the field's text before calling FolderSynchronizer. Sync In runs synchronizeIn and then
 * restarts the application, while Sync Out runs synchronizeOut and leaves the program running.
 * Each click on this listener builds a fresh dialog.
 */
package listeners;

import core.StartupUtils;
import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import utilities.FolderSynchronizer;

@SuppressWarnings("serial")
public class SyncOptions implements ActionListener
{

	/**
	 * Builds every widget and handler before setVisible, because the dialog is modal and
	 * setVisible blocks until it is closed; any exception while building ends in one generic error
	 * box.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {


		try{

			JDialog jd=new JDialog();

			//Address box
			final JTextField addressBox=new JTextField();
			addressBox.setPreferredSize(new Dimension(250,25));

			final JTextField smtpBox=new JTextField();
			smtpBox.setPreferredSize(new Dimension(150,25));

			final JTextField nameBox=new JTextField();
			nameBox.setPreferredSize(new Dimension(150,25));

			//Username box
			final JTextField usernameBox=new JTextField();
			usernameBox.setPreferredSize(new Dimension(250,25));

			//password box
			final JPasswordField passwordBox=new JPasswordField();
			passwordBox.setPreferredSize(new Dimension(250,25));



			jd.setSize(600, 300);
			// Centers the 600x300 dialog on UI.WIDTH and UI.HEIGHT; for example, a width of 1600
			// gives x = (1600-600)/2 = 500.
			jd.setLocation((UI.WIDTH-600)/2, (UI.HEIGHT-300)/2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/sync.png")));
			jd.setResizable(false);
			jd.setTitle("Sync Options");
			jd.setModal(true);

			JPanel syncPanel=new JPanel();
			syncPanel.add(new JLabel("Sync folder "));
			// Starts with the stored folder, or an empty field when none is stored.
			final JTextField syncField=new JTextField(UI.node.get("SyncFolder", ""));
			syncField.setPreferredSize(new Dimension(350,25));
			JButton syncb=new JButton("Select");
			syncb.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// The chooser opens at the stored folder, falling back to the user's home
						// directory.
						JFileChooser fc = new JFileChooser(new File(UI.node.get("SyncFolder", System.getProperty("user.home"))));
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						if (fc.showOpenDialog(jd) == JFileChooser.APPROVE_OPTION) {
							syncField.setText(fc.getSelectedFile().getPath());
							// The choice is persisted at once; a path typed by hand is stored by
							// the sync buttons.
							UI.node.put("SyncFolder", fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			syncPanel.add(syncb);
			syncPanel.add(syncField);

			JPanel okPanel=new JPanel();


			JButton in=new JButton("Sync In");
			in.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent event) {
					String syncFolder=syncField.getText();
					// Empty text is rejected with "No folder selected" before any File is built.
					if(syncFolder!=null && !syncFolder.equals("")){
						File  sf=new File(syncFolder);
						// A path that does not exist is reported, and nothing is stored or copied.
						if(sf.exists()){
							// showConfirmDialog offers Yes, No and Cancel; YES_OPTION and
							// OK_OPTION are both 0, so only Yes goes ahead.
							if(JOptionPane.showConfirmDialog(null, "Files will be copied from sync folder to Feedturtle folder; existing files will be overwritten. Continue?")==JOptionPane.OK_OPTION){
								// The field's text is stored before the copy, so a path typed by
								// hand is kept too.
								UI.node.put("SyncFolder", syncFolder);
								FolderSynchronizer.synchronizeIn();
								JOptionPane.showMessageDialog(null, "Files imported from sync folder; program will be restarted.","info",JOptionPane.INFORMATION_MESSAGE);

								try {
									// A failed restart is only printed, and the dialog stays open.
									StartupUtils.restartApplication();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}else{
							JOptionPane.showMessageDialog(null, "Folder "+syncFolder+" not existing","error",JOptionPane.ERROR_MESSAGE);
						}
					}else{
						JOptionPane.showMessageDialog(null, "No folder selected","error",JOptionPane.ERROR_MESSAGE);						
					}					
				}
			});
			JButton out=new JButton("Sync Out");
			out.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent event) {
					String syncFolder=syncField.getText();
					// Same checks as Sync In: empty text, then existence of the folder.
					if(!syncFolder.equals("") && syncFolder!=null){
						File  sf=new File(syncFolder);
						if(sf.exists()){
							if(JOptionPane.showConfirmDialog(null, "Feedturtle files will be copied to sync folder; existing files will be overwritten. Continue?")==JOptionPane.OK_OPTION){
								UI.node.put("SyncFolder", syncFolder);
								// Unlike Sync In, the outbound copy is not followed by a restart.
								FolderSynchronizer.synchronizeOut();
								JOptionPane.showMessageDialog(null, "Files copied to sync folder","info",JOptionPane.INFORMATION_MESSAGE);
							}
						}else{
							JOptionPane.showMessageDialog(null, "Folder "+syncFolder+" not existing","error",JOptionPane.ERROR_MESSAGE);
						}
					}else{
						JOptionPane.showMessageDialog(null, "No folder selected","error",JOptionPane.ERROR_MESSAGE);						
					}	
				}
			});

			okPanel.add(in);
			okPanel.add(out);


			// Explanatory HTML text, wrapped by makeLabel so it stays centered in the vertical
			// box.
			JPanel p=
					makeLabel("<html>You can select a folder (or an online storage folder as Google Drive, Dropbox, "
							+ "Sky Drive, iCloud...) with which FeedTurtle's data will be synchronized; "
							+ "the following files will be synchronized: <br/>"
							+ "serial.db,serial.dat,music.dat,music.db,reg.dat,news.db,movies.db,movies.dat,games.db,games.dat,fav.dat</html>");

			//Alltogether
			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));


			vbox.add(p);
			vbox.add(Box.createVerticalStrut(50));

			vbox.add(syncPanel);
			vbox.add(Box.createVerticalStrut(50));
			vbox.add(okPanel);


			jd.add(vbox);

			jd.setVisible(true);


		}catch(Exception e){


			JOptionPane.showMessageDialog(null, "Error while clearing preferences","error",JOptionPane.ERROR_MESSAGE);
		}

	}

	static JPanel makeLabel( String s )
	{
		JLabel l = new JLabel( s );
		l.setHorizontalAlignment( SwingConstants.CENTER );
		l.setVerticalAlignment( SwingConstants.CENTER );

		JPanel p = new JPanel( new BorderLayout() );
		p.add( l ,BorderLayout.CENTER);
		// Caps the panel at the label's minimum size so the vertical Box does not stretch it to
		// fill the dialog.
		p.setMaximumSize( l.getMinimumSize() );

		return p;
	}

}

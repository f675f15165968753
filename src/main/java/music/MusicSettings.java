/*
 * Shows a modal dialog that edits three music preferences in the shared UI.node store: the main
 * music folder, the music player path and how long music information is cached. actionPerformed
 * builds the whole dialog each time it fires and fills it with the current values. The nested
 * Select listeners only copy a chosen path into a text field. Nothing is written until Save, whose
 * listener stores all three keys and then disposes the dialog; getKeyByValue turns the chosen
 * cache label back into its millisecond key.
 */
package music;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import series.objects.InformationLabel;

public class MusicSettings implements ActionListener{
	static final int larghezza = 600;
	static final int altezza = 500;
	/**
	 * Created once per instance and reused on every call; each call replaces its content pane, so
	 * the previous components are dropped.
	 */
	JDialog jd = new JDialog();
	
	public void actionPerformed(ActionEvent event) {
		try{
			Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension screenSize = kit.getScreenSize();
			final int screenHeight = screenSize.height;
			final int screenWidth = screenSize.width;
			// Modal, so setVisible at the end blocks this handler until Save disposes the dialog
			// or the user closes it.
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle("Music Settings");
			jd.setSize(larghezza, altezza);
			// Centers the fixed-size dialog; on a 1920x1080 screen it lands at (660, 290).
			jd.setLocation((screenWidth - larghezza) / 2,
			(screenHeight - altezza) / 2);
			
			jd.setIconImage(kit.getImage(getClass().getResource("/TV/settings.png")));
			Preferences node = UI.node;
			
			JPanel mainFolderPanel=new JPanel();
			mainFolderPanel.add(new JLabel("Main music folder: "));
			final JTextField videoBox=new JTextField();
			videoBox.setPreferredSize(new Dimension(350, 25));
			JButton sel1=new JButton("Select");
			sel1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						final JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// Opens at the saved folder, or at Music under the user's home when no
						// folder has been saved.
						fc.setCurrentDirectory(new File(node.get("MusicPath", System.getProperty("user.home")+ "/Music")));
						int returnVal = fc.showOpenDialog(jd);
						if(returnVal == JFileChooser.APPROVE_OPTION) {
							videoBox.setText(fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoBox.setText(node.get("MusicPath", System.getProperty("user.home")+"/Music"));
			// Read-only, so the folder can change only through the chooser.
			videoBox.setEditable(false);
			mainFolderPanel.add(sel1);
			mainFolderPanel.add(videoBox);
			
			JPanel player=new JPanel();
			player.add(new JLabel("Music Player path :       "));
			final JTextField playerBox=new JTextField(node.get("MusicPlayerPath", ""));
			playerBox.setPreferredSize(new Dimension(350, 25));
			JButton sel4=new JButton("Select");
			sel4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// This chooser keeps its default file-only mode, so a single file, not a
						// folder, is picked.
						final JFileChooser fc = new JFileChooser(new File(node.get("MusicPlayerPath", System.getProperty("user.home"))));
						int returnVal = fc.showOpenDialog(jd);
						if(returnVal == JFileChooser.APPROVE_OPTION) {
							playerBox.setText(fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			player.add(sel4);
			player.add(playerBox);			
			
			// Keys are durations in milliseconds (86400000 is one day), and the tree map keeps
			// them ascending, so the combo box lists labels from shortest to longest.
			TreeMap<Long, String> timeHash=new TreeMap<Long, String>();
			timeHash.put(86400000L,"1 day");
			timeHash.put(86400000L*2,"2 day");
			timeHash.put(86400000L*4,"4 day");
			timeHash.put(86400000L*7,"1 week");
			timeHash.put(86400000L*14,"2 week");
			timeHash.put(86400000L*28,"4 week");
			timeHash.put(3155692597470L,"forever");
			
			final JComboBox<Object> jcbCache = new JComboBox<Object>(timeHash.values().toArray());
			JPanel hboxCache=new JPanel();
			hboxCache.add(new JLabel("Music information cache duration"));
			hboxCache.add(jcbCache);
			hboxCache.add(new InformationLabel("<html>Determines how long music information will be kept on local disc</html>"));
			
			// Maps the stored millisecond value back to its label; a saved value that is not
			// numeric throws here, and the outer catch shows an error instead of the dialog.
			jcbCache.setSelectedItem(timeHash.get(Long.valueOf(node.get("MusicCacheTime", "86400000"))));
			
			JPanel okPanel=new JPanel();
			JButton okButton=new JButton("Save");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try{
					node.put("MusicPath", videoBox.getText());
					// Reverse lookup from label to key, e.g. "2 week" is stored as "1209600000".
					node.put("MusicCacheTime", String.valueOf(getKeyByValue(timeHash, String.valueOf(jcbCache.getSelectedItem()))));
					node.put("MusicPlayerPath", playerBox.getText());
					
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
				}	
				
				// Runs after the catch, so the dialog closes even when saving failed.
				jd.dispose();
				}
			});
			okPanel.add(okButton);
			
			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(mainFolderPanel);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(player);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(hboxCache);
			
			JPanel backPanel = new JPanel(new BorderLayout());
			backPanel.add(okPanel, BorderLayout.SOUTH);
			JPanel ap = new JPanel();
			ap.add(vbox);
			backPanel.add(ap, BorderLayout.CENTER);
			jd.setContentPane(backPanel);
			jd.setVisible(true);	
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	// Returns the first key mapped to the given value, or null if none.
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
	    // Walks entries in the map's own order, so with the TreeMap above the smallest matching
	    // key wins; a null value throws on equals.
	    for (Map.Entry<T, E> entry : map.entrySet()) {
	        if (value.equals(entry.getValue())) {
	            return entry.getKey();
	        }
	    }
	    return null;
	}
}

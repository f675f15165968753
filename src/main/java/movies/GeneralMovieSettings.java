/*
 * Shows a modal two-tab settings dialog for movies, backed by the shared preferences node UI.node.
 * The Preferences tab edits the language, video editor path, media player path, preferred tab and
 * default RSS feed, and these go into the node only when Save is pressed. The Folders tab shows
 * the main movies folder, which is also written on Save, and nine extra folder rows built by
 * getPanel. Each of those rows writes its own key, MoviePath1 to MoviePath9, as soon as its
 * chooser closes. Save writes its keys and then disposes the dialog.
 */
package movies;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class GeneralMovieSettings implements ActionListener {
	/**
	 * Dialog width and height in pixels, used both for its size and to center it.
	 */
	static final int larghezza=600;
	static final int altezza=500;

	/**
	 * One dialog per listener instance; each actionPerformed replaces its content pane, and the
	 * choosers built in getPanel use it as their parent.
	 */
	JDialog jd=new JDialog();

	/**
	 * Codes shown in the language combo in this order; the chosen code is saved under
	 * "MovieLanguage".
	 */
	public static String[] languagesTMDB={"en","it","es","fr","de","da","fi","nl","pl","hu","el","tr","ru","he","ja","pt","zh","cs","sl","hr","ko","sv","no"};


	@Override
	public void actionPerformed(ActionEvent event) {
		try{

			//tabs for the settings pages
			JTabbedPane options=	new JTabbedPane();


			Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension screenSize = kit.getScreenSize();
			int screenHeight = screenSize.height;
			int screenWidth = screenSize.width;

			//dialog
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle("Movies Settings");
			jd.setSize(larghezza, altezza);
			// Centers the dialog on the full screen; for example, a 1920x1080 screen gives
			// (1920-600)/2 = 660 and (1080-500)/2 = 290.
			jd.setLocation((screenWidth-larghezza)/2, (screenHeight-altezza)/2);
			jd.setIconImage(kit.getImage(getClass().getResource("/TV/settings.png")));

			final Preferences node=UI.node;




			//mainFolderPanel panel
			JPanel mainFolderPanel=new JPanel();
			mainFolderPanel.add(new JLabel("Main movies folder: "));
			final JTextField videoBox=new JTextField();
			videoBox.setPreferredSize(new Dimension(350,25));
			JButton sel1=new JButton("Select");
			sel1.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// Starts at the stored main folder, or at "Movies" under the user's home
						// directory.
						fc.setCurrentDirectory(new File(node.get("MoviePath", System.getProperty("user.home")+"/Movies")));
						if(fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION){
							videoBox.setText(fc.getSelectedFile().getPath());
						}

					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoBox.setText(node.get("MoviePath", System.getProperty("user.home")+"/Movies"));
			// The field is read-only, so it changes only through the chooser, and the new value is
			// stored only by Save.
			videoBox.setEditable(false);
			mainFolderPanel.add(sel1);
			mainFolderPanel.add(videoBox);


			//Language panel

			final JComboBox<Object> jcbLan=new JComboBox<Object>();
			for(int i=0;i<languagesTMDB.length;i++){
				jcbLan.addItem(languagesTMDB[i]);
			}
			// A non-editable combo ignores setSelectedItem for a value not in its list, which
			// leaves the first item, "en", selected.
			jcbLan.setSelectedItem(node.get("MovieLanguage", "en"));

			JPanel lanPan=new JPanel();
			lanPan.add(new JLabel("Language: "));
			lanPan.add(jcbLan);


			//video editor panel
			JPanel videoEditorPanel=new JPanel();
			videoEditorPanel.add(new JLabel("Video Editor path : "));
			final JTextField serverBox=new JTextField();
			serverBox.setPreferredSize(new Dimension(350,25));
			JButton sel48=new JButton("Select");
			sel48.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser();
						
						// The chooser keeps its default selection mode, so the editor is picked as
						// a file; it starts at the stored editor path or the home directory.
						fc.setCurrentDirectory(new File(node.get("MovieEditor1", System.getProperty("user.home"))));
						if(fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION){
							serverBox.setText(fc.getSelectedFile().getPath());
						}

					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoEditorPanel.add(sel48);
			serverBox.setEditable(false);
			videoEditorPanel.add(serverBox);
			serverBox.setText(node.get("MovieEditor1", ""));

			//media player 
			JPanel mpPanel=new JPanel();
			mpPanel.add(new JLabel("Media Player path : "));
			final JTextField mpBox=new JTextField();
			mpBox.setPreferredSize(new Dimension(350,25));
			JButton sel=new JButton("Select");
			sel.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser();
						// Starts at the stored player path or the home directory; the choice is
						// saved only by Save.
						fc.setCurrentDirectory(new File(node.get("MediaPlayerMoviePath", System.getProperty("user.home"))));
						if(fc.showOpenDialog(jd)==JFileChooser.APPROVE_OPTION){
							mpBox.setText(fc.getSelectedFile().getPath());
						}

					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			mpPanel.add(sel);
			mpPanel.add(mpBox);
			mpBox.setText(node.get("MediaPlayerMoviePath", ""));


			//Preffered Tab
			JPanel prefPanel=new JPanel();
			prefPanel.add(new JLabel("Preferred tab : "));
			JComboBox<String> prefBox=new JComboBox<String>();
			prefBox.addItem("File");
			prefBox.addItem("Rss");

			prefPanel.add(prefBox);
			// Falls back to "File" when no preferred tab is stored.
			prefBox.setSelectedItem(node.get("PreferredMovieTab", "File"));

			//Default RSS Feed
			JPanel rssPathPanel=new JPanel();
			rssPathPanel.add(new JLabel("Default RSS Feed: "));
			final JTextField rssPath=new JTextField();
			rssPath.setPreferredSize(new Dimension(350,25));
			// Free text, stored as typed when Save is pressed.
			rssPath.setText(node.get("DefaultMovieRSS", ""));
			rssPathPanel.add(rssPath);




			//ok panel
			JPanel okPanel=new JPanel();
			JButton okButton=new JButton("Save");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					try {
						
						
						//general settings
						node.put("MoviePath", videoBox.getText());
						// Both combos are filled and have a selection, so getSelectedItem returns
						// a value here.
						node.put("MovieLanguage",jcbLan.getSelectedItem().toString());
						node.put("MovieEditor1", serverBox.getText());
						node.put("MediaPlayerMoviePath", mpBox.getText());
						node.put("PreferredMovieTab",prefBox.getSelectedItem().toString());
						node.put("DefaultMovieRSS", rssPath.getText());
						
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

					}
					// Runs after the try block, so the dialog closes even when a put failed and
					// its error box was shown.
					jd.dispose();
				}
			});

			okPanel.add(okButton);

			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(mainFolderPanel);

			vbox.add(Box.createVerticalStrut(10));
			
			Box vbox1 = Box.createVerticalBox();
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(lanPan);
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(videoEditorPanel);
			vbox1.add(mpPanel);
			vbox1.add(Box.createVerticalStrut(10));	
			vbox1.add(prefPanel);
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(rssPathPanel);
			vbox1.add(Box.createVerticalStrut(20));
			JPanel p;

			//adds 9 folders
			for(int i=1;i<10;i++)
			{
				p = getPanel(i);
				vbox.add(p);

			}

			// The Save button sits below the tabs, so it is reachable from both pages.
			JPanel contentPanel=new JPanel(new BorderLayout()); 
			contentPanel.add(options,BorderLayout.CENTER);
			contentPanel.add(okPanel,BorderLayout.SOUTH);



			JPanel folderSettings=new JPanel();
			folderSettings.add(vbox);

			JPanel generalSettings=new JPanel();
			generalSettings.add(vbox1);




			options.addTab("Preferences", generalSettings);
			options.addTab("Folders",folderSettings);

			jd.setContentPane(contentPanel);

			// Blocks until Save disposes the dialog or the user closes it.
			jd.setVisible(true);


		}catch(Exception e){
			e.printStackTrace();

			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

		}

	}

	/**
	 * 
	 * Makes a panel with a folder chooser button followed by a textfield
	 * that stores the folder path
	 * 
	 * @param i number of the movie folder
	 * @return the folder panel
	 */
	public JPanel getPanel(final int i) 
	{
		//panel for movie's folders settings
		JPanel moviePahtsPanel=new JPanel();
		moviePahtsPanel.add(new JLabel("Folder "+i+" "));

		final JTextField mPath=new JTextField();
		mPath.setPreferredSize(new Dimension(350,25));
		JButton selpath=new JButton("Select");
		selpath.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					// The key carries the row number; for i = 4 it is "MoviePath4". The chooser
					// starts at that stored folder or the home directory.
					fc.setCurrentDirectory(new File(UI.node.get("MoviePath"+i, System.getProperty("user.home"))));
					int g=fc.showOpenDialog(jd);
					if(g==JFileChooser.APPROVE_OPTION){
						mPath.setText(fc.getSelectedFile().getPath());
						// The folder is stored at once; Save does not write these keys.
						UI.node.put("MoviePath"+i, fc.getSelectedFile().getPath());
					}else if(g==JFileChooser.CANCEL_OPTION)
					{
						// Cancel clears both the field and the stored key, which removes that
						// folder.
						mPath.setText("");
						UI.node.put("MoviePath"+i, "");
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		moviePahtsPanel.add(selpath);
		moviePahtsPanel.add(mPath);
		// Shows the stored folder, or an empty field when the key is absent.
		mPath.setText(UI.node.get("MoviePath"+i, ""));

		return moviePahtsPanel;
	}

}

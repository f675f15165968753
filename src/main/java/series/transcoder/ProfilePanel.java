/*
 * Lets the user create or edit a transcoding profile stored as a row of the ffmpeg table in the
 * SQLite file serial.db under UI.programFolder. The constructor builds the whole modal dialog, and
 * a non-empty profileName switches it to editing by preloading that row into the fields. The OK
 * button checks the fields, inserts or updates the row, asks the VideoTranscoder passed in to
 * reload through updatePesets, and hides the dialog. The program choices in the combo box and in
 * the help text both come from VideoTranscoder.getTranscodingPrograms.
 */
package series.transcoder;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import utilities.BrowserLauncher;

public class ProfilePanel extends JDialog {

	private static final long serialVersionUID = 8315520089044739774L;
	/**
	 * True when an existing profile is opened; it decides both whether a row is preloaded and
	 * whether OK runs UPDATE or INSERT.
	 */
	boolean editing = false;

	public ProfilePanel(String profileName, final VideoTranscoder vt) {
		
		if (profileName.length() != 0)
			editing = true;
		
		setSize(800, 650);
		setLocation((UI.WIDTH-800)/2, (UI.HEIGHT-650)/2);
		setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/TV/add_preset.png")));
		setResizable(false);
		setTitle("Profile editor");
		// Modal, so the final setVisible(true) blocks until a successful save hides the dialog or
		// the user closes it.
		setModal(true);
		JPanel hbox = new JPanel();
		hbox.add(new JLabel("Profile name: "));
		final JTextField name = new JTextField();
		name.setPreferredSize(new Dimension(300, 25));
		hbox.add(name);
		String command = "";
		String profile_name = "";
		String extension = "";
		String program_name = "";
		if (editing) {
			ResultSet res = null;
			Connection conn2 = null;
	    	PreparedStatement query2 = null;
			try {
				conn2 = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");
				query2 = conn2.prepareStatement("SELECT * FROM ffmpeg WHERE name=?");
				query2.setString(1, profileName);
				res = query2.executeQuery();
				// Only the first matching row is read. If none matches, reading a column throws,
				// the exception is printed, and the fields stay empty while editing stays true.
				res.next(); 
					command = res.getString("command");
					profile_name = res.getString("name");
					extension = res.getString("container");
					program_name = res.getString("program");
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Closing is best effort: errors raised while closing are ignored.
				try {
					if (query2 != null) query2.close();
					if (conn2 != null) conn2.close();
				} catch (Exception e) {}
			}
		}
		
		name.setText(profile_name);
		// The name the row was loaded under; the UPDATE below finds the row by it, and the name
		// column itself is not changed while editing.
		final String orig_name = profile_name;
		
		String av_pgs = "";
		ArrayList<String> pgs = VideoTranscoder.getTranscodingPrograms();
		for (String s : pgs) {
			// Each program is wrapped in braces, so programs a and b give "{a} {b} ", which the
			// help text lists as usable variables.
			av_pgs = av_pgs + "{"+s+"} ";
		}
		JPanel hbox2 = new JPanel();
		
		// Builds a six-digit hex colour. The mask keeps the 24 RGB bits, the extra 0x1000000 bit
		// forces seven hex digits, and substring(1) drops that digit again, so 0x00ff00 becomes
		// "#00ff00" with its leading zeros kept.
		String white = "#"+Integer.toHexString((NimRODLookAndFeel.getBlack().getRGB() & 0xffffff) | 0x1000000).substring(1);
		
		JEditorPane jep = new JEditorPane("text/html", "<html>" +
				"<font color=\""+white+"\">" +
				"In the <b>Command</b> box you can write a video transcoding command, compatible with the selected <b>Program</b>.<br/>" +
				"These variables can be defined: <br/>" +
				"<b>{inputFile}</b>: the file you want to transcode; <br/>" +
				"<b>{outputFile}</b>: the transcoded video file. It will be generated to the defined \"Output path\";" +
				"<br/> <b>{subtitleFile}</b>: a subtitle file (optional). The subtitle must be available in the same directory of the video, with the same name;" +
				"<br/> <b>{videoFile}</b>: a video file (optional). The video must be available in the same directory of the subtitle, with the same name;" +
				"<br/><br/> <b>Note</b>: you can write multiple commands; each line will correspond to a different command. These additional variables can be defined for multiple comands:" +
				"<br/><b>{tempOutputFile}</b>: this is a temporary output file; it will be passed as input file for the next command (optional);" +
				"<br/><b>{tempInputFile}</b>: this is the output file of a previous command (optional);" +
				"<br/><b>"+av_pgs+"</b>: if you want to use another transcoding program, different from the default profile program (optional)." +
				"</font></html>");
		jep.setEditable(false);
		jep.setOpaque(false);
		jep.setPreferredSize(new Dimension(780, 250));
		
		jep.addHyperlinkListener(new HyperlinkListener() {
			
			@Override
			public void hyperlinkUpdate(HyperlinkEvent hle) {
				if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
			    	 BrowserLauncher.openURL(hle.getURL().toString());
				} 
				
			}
		});
		hbox2.add(new JLabel("Command: "));
		final JTextArea cmdarea = new JTextArea();
		// Each line of this text is run as a separate command, as the help text explains.
		cmdarea.setText(command);
		JScrollPane scrollCmd = new JScrollPane(cmdarea);
		hbox2.add(scrollCmd);
		scrollCmd.setPreferredSize(new Dimension(700, 100));
		hbox2.add(scrollCmd);
		JPanel hbox3 = new JPanel();
		hbox3.add(new JLabel("Output file extension: "));
		final JTextField format = new JTextField();
		format.setPreferredSize(new Dimension(100, 25));
		hbox3.add(format);
		format.setText(extension);
		final JComboBox<String> programs = new JComboBox<String>();
		JPanel hbox4 = new JPanel();
		hbox4.add(new JLabel("Program: "));
		
		for (String s : pgs) programs.addItem(s);
		hbox4.add(programs);
		// On this non-editable combo box, a value not in the list leaves the first program
		// selected; the empty name of a new profile is one such value.
		programs.setSelectedItem(program_name);
		JPanel okPanel = new JPanel();
		String text = "Add profile";
		if (editing) text = "Modify profile";
		JButton ok = new JButton(text);
		ok.addActionListener(new ActionListener() {

			
			public void actionPerformed(ActionEvent event) {
				String n = name.getText();
				String c = cmdarea.getText();
				String e = format.getText();
				String p = programs.getSelectedItem().toString();
				int err = 0;
				// Every check runs and shows its own error, so several empty fields give several
				// dialogs, and nothing is saved while err is above 0.
				if (n.length() == 0) {err++;JOptionPane.showMessageDialog(null, "Profile name not set!", "error", JOptionPane.ERROR_MESSAGE);}
				if (c.length() == 0) {err++;JOptionPane.showMessageDialog(null, "Command cannot be empty!", "error", JOptionPane.ERROR_MESSAGE);}
				// The dot is added only to a non-empty extension, so "mkv" is stored as ".mkv".
				if (e.length() == 0) {err++;JOptionPane.showMessageDialog(null, "File extension not defined!", "error", JOptionPane.ERROR_MESSAGE);}
				else if (!e.startsWith("."))
					e = "."+e;
				if (err == 0) {
					Connection conn2 = null;
			    	PreparedStatement query2 = null;
			    	// Editing sets command, container and program on the row found by orig_name;
			    	// otherwise a new row is inserted with all four values.
			    	if (editing) {
			    		try {
							conn2 = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");
					    	query2 = conn2.prepareStatement("UPDATE ffmpeg SET command=?,container=?,program=? WHERE name=?");
					        query2.setString(1, c);
					        query2.setString(2, e);
					        query2.setString(3, p);
					        query2.setString(4, orig_name);
							query2.executeUpdate();
			    		} catch (Exception ex) {
			    			ex.printStackTrace();
			    			// On failure the error is shown and the handler returns, leaving the
			    			// dialog open with the entered values so the save can be tried again.
			    			JOptionPane.showMessageDialog(null, "Profile could not be saved: " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			    			return;
			    		} finally {
			    			try {
			    				if (query2 != null) query2.close();
			    				if (conn2 != null) conn2.close();
			    			} catch (Exception e2) {}
			    		}
			    	} else {
				    	try {
				    		conn2 = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");
					    	query2 = conn2.prepareStatement("INSERT INTO ffmpeg (name,command,container,program) VALUES(?,?,?,?)");
					        query2.setString(1, n);
					        query2.setString(2, c);
					        query2.setString(3, e);
					        query2.setString(4, p);
							query2.executeUpdate();
				    	} catch (Exception ex) {
				    		ex.printStackTrace();
				    		JOptionPane.showMessageDialog(null, "Profile could not be saved: " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				    		return;
				    	} finally {
							try {
							     if (query2 != null) query2.close();
							     if (conn2 != null) conn2.close();
							} catch (Exception ex) {}	     
				    	}
			    	}
			    	// This runs only if the statement did not throw.
			    	vt.updatePesets();
			    	// Hiding the dialog ends the modal wait in the constructor's final
			    	// setVisible(true).
			    	setVisible(false);	// close
				}
				
			}
			
		});
		okPanel.add(ok);
		// Rows are stacked vertically: name, help text, command, extension, program and the
		// button, with struts between them for spacing.
		Box vbox = Box.createVerticalBox();
		vbox.add(Box.createVerticalStrut(20));
		vbox.add(hbox);
		vbox.add(Box.createVerticalStrut(10));
		JPanel ppp = new JPanel();
		ppp.add(jep);
		vbox.add(ppp);
		vbox.add(hbox2);
		vbox.add(Box.createVerticalStrut(10));
		vbox.add(hbox3);
		vbox.add(hbox4);
		vbox.add(Box.createVerticalStrut(20));
		vbox.add(okPanel);
		add(vbox);
		setVisible(true);
	}
	
}

/*
 * Builds a Swing tab that runs external command-line transcoders over video and subtitle files,
 * using profiles and program paths kept in user preferences and a SQLite table. updatePesets
 * assembles the shared profile list from built-in entries followed by database rows and fills five
 * combo boxes, one per input kind, whose displayed text is saved as the choice for that kind.
 * showVideoTranscoderPanel lays out the tab and wires its buttons; Start transcoding calls
 * encodeVideo on a new thread. encodeVideo admits a task into the static running list up to the
 * MaxThreads preference, or queues it, and picks a profile by file extension. It expands
 * placeholders in each command line, runs one process per line, and starts the next queued file
 * when a line ends. Executables come from nine preference slots and are looked up by file name
 * without its extension.
 */
package series.transcoder;

import TorlaLia.BackgroundPanel;
import TorlaLia.CenteredColumn;
import TorlaLia.NonEditableTableModel;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultCaret;

import series.objects.InformationLabel;
import series.objects.VideoFilter;
import series.utilities.LoggerWriter;

import utilities.CrossPlatformFolderOpener;

public class VideoTranscoder {
	BackgroundPanel main_Panel;

	/**
	 * Tasks admitted to run, shared by every instance. Each block that touches this list or
	 * queued_tasks synchronizes on this list, so both lists share one lock.
	 */
	public static ArrayList<Task> running_tasks=new ArrayList<Task>();
	/**
	 * Tasks waiting for a free slot, in arrival order; encodeVideo takes the head when a running
	 * task finishes a command line.
	 */
	public static ArrayList<Task> queued_tasks=new ArrayList<Task>();

	/**
	 * Names of the configured transcoding programs, for display; filled from the nine
	 * TranscodingProgramN preferences.
	 */
	JComboBox<String> pbox=new JComboBox<String>();
	/**
	 * Status console for manual runs: encodeVideo echoes each command here and passes the area to
	 * the output reader of each process.
	 */
	final JTextArea outputArea=new JTextArea();
	/**
	 * Static, and replaced by every updatePesets call from any instance. The combo boxes are
	 * filled from it in list order, so a combo's selected index is also an index into this list.
	 */
	static ArrayList<CoderProfile> v_prof=null;

	/**
	 * Profile choice per input kind: 1 for avi, 2 for mp4, 3 for mkv, 4 for any other extension, 5
	 * for srt. Each selection is saved under FFMPEGprofileN.
	 */
	JComboBox<String> profiles1=new JComboBox<String>();
	JComboBox<String> profiles2=new JComboBox<String>();
	JComboBox<String> profiles3=new JComboBox<String>();
	JComboBox<String> profiles4=new JComboBox<String>();
	JComboBox<String> profiles5=new JComboBox<String>();

	/**
	 * Disabled while encodeVideo runs an admitted task on this instance and enabled again when it
	 * returns.
	 */
	JButton start_encoding=new JButton("Start transcoding",new javax.swing.ImageIcon(getClass().getResource("/TV/start_encoding.png")));
	/**
	 * Shows the command template of the profile last selected or matched to the chosen input file.
	 */
	JTextArea command=new JTextArea();
	/**
	 * Process started most recently by this instance; the shutdown hook in encodeVideo reads this
	 * field.
	 */
	Process p=null;


	/**
	 * Input for the Start button; set by the constructor or by the input file chooser.
	 */
	String inputFile="";

	/**
	 * Loads the profiles and fills the combo boxes; the tab itself is built only by
	 * showVideoTranscoderPanel.
	 */
	public VideoTranscoder(){
		updatePesets();
	}

	public VideoTranscoder(String ifil){
		updatePesets();
		inputFile=ifil;
	}



	/**
	 * Finds the tab by its tooltip, not its title, and selects it; when no tab has that tooltip,
	 * adds main_Panel as a new tab. showVideoTranscoderPanel calls it after main_Panel is built.
	 */
	public void getPanel(){
		// controllo se già esiste
		boolean f=false;
		for(int i=0,y=UI.tabbedPane.getTabCount();i<y;i++){
			if(UI.tabbedPane.getToolTipTextAt(i)!=null && UI.tabbedPane.getToolTipTextAt(i).equals("Video Transcoder")){
				UI.tabbedPane.setSelectedIndex(i);
				f=true;
				break;
			}
		}
		if(f==false){
			UI.tabbedPane.addTab("Video Transcoder",new javax.swing.ImageIcon(getClass().getResource("/TV/transcoderMini.png")), main_Panel);
			// The tooltip is the marker the loop above searches for, so a later call selects this
			// tab instead of adding a second one.
			UI.tabbedPane.setToolTipTextAt(UI.tabbedPane.getTabCount()-1,"Video Transcoder");
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
		}
	}






	/**
	 * Rebuilds the shared profile list: thirteen built-in profiles, then one per row of the ffmpeg
	 * table. Each of the five combo boxes is then refilled, its saved choice restored and its
	 * listener attached again.
	 */
	public void updatePesets(){
		v_prof=new ArrayList<CoderProfile>();
		// Kept first so the "No transcoding" choice exists even when the database cannot be read.
		// encodeVideo skips the run for this name, and with an empty program its combo item has no
		// bracket suffix.
		v_prof.add(new CoderProfile("No transcoding","","",""));	
		// Arguments are the display name, the command template, the output extension and the
		// program name. encodeVideo replaces the placeholders and resolves the program name
		// through getExecutablePath.
		v_prof.add(new CoderProfile("MPEG-4 H.264 video (low quality)","-i {inputFile} -crf 35.0 -vcodec libx264 -acodec libfaac -ar 48000 -ab 128k -coder 1 -flags +loop -cmp +chroma -partitions +parti4x4+partp8x8+partb8x8 -me_method hex -subq 6 -me_range 16 -g 250 -keyint_min 25 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 1 -qcomp 0.6 -qmin 0 -qmax 69 -qdiff 4 -bf 3 -refs 5 -trellis 1 -wpredp 2 -rc_lookahead 50 -threads 0 {outputFile}",".mp4","ffmpeg"));
		v_prof.add(new CoderProfile("MMPEG-4 H.264 video (normal quality)","-i {inputFile} -crf 25.0 -vcodec libx264 -acodec libfaac -ar 48000 -ab 160k -coder 1 -flags +loop -cmp +chroma -partitions +parti4x4+partp8x8+partb8x8 -me_method hex -subq 6 -me_range 16 -g 250 -keyint_min 25 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 1 -qcomp 0.6 -qmin 0 -qmax 69 -qdiff 4 -bf 3 -refs 8 -trellis 2 -wpredp 2 -rc_lookahead 60 -threads 0 {outputFile}",".mp4","ffmpeg"));
		v_prof.add(new CoderProfile("MMPEG-4 H.264 video (high quality)","-i {inputFile} -crf 15.0 -vcodec libx264 -acodec libfaac -ar 48000 -ab 192k -coder 1 -flags +loop -cmp +chroma -partitions +parti4x4+partp8x8+partb8x8 -me_method hex -subq 6 -me_range 16 -g 250 -keyint_min 25 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 1 -qcomp 0.6 -qmin 0 -qmax 69 -qdiff 4 -bf 8 -refs 16 -trellis 2 -wpredp 2 -rc_lookahead 60 -threads 0 {outputFile}",".mp4","ffmpeg"));
		v_prof.add(new CoderProfile("XVID","-i {inputFile} -f avi -r 29.97 -vcodec libxvid -vtag XVID -maxrate 1800k -qmin 3 -qmax 5 -bufsize 4096 -mbd 2 -bf 2 -trellis 1 -flags +aic -cmp 2 -subcmp 2 -g 300 -acodec libmp3lame -ar 48000 -ac 2 {outputFile}",".avi","ffmpeg"));	
		// {subtitleFile} becomes the .srt file with the input's base name, in the input's folder.
		v_prof.add(new CoderProfile("XVID with SUB","{inputFile} -ovc xvid -xvidencopts fixed_quant=4:threads=2 -of avi -o {outputFile} -oac mp3lame -sub {subtitleFile} -subfont-text-scale 3",".avi","mencoder"));	

		v_prof.add(new CoderProfile("FLV","-i {inputFile} -vcodec flv -f flv -r 29.97 -vf scale=320:180 -aspect 16:9 -b 300k -g 160 -cmp dct -subcmp dct -mbd 2 -flags +aic+cbp+mv0+mv4 -trellis 1 -ac 1 -ar 22050 -ab 56k {outputFile}",".flv","ffmpeg"));
		v_prof.add(new CoderProfile("Playstation 3","-i {inputFile} -f mp4 -r 23.976 -vcodec libx264 -vf scale=1280:720 -b 3000k -aspect 16:9 -flags +loop -cmp +chroma -maxrate 3500k -bufsize 4M -bt 256k -refs 1 -bf 3 -coder 1 -me_method umh -me_range 16 -subq 7 -partitions +parti4x4+parti8x8+partp8x8+partb8x8 -g 250 -keyint_min 25 -level 30 -qmin 10 -qmax 51 -qcomp 0.6 -trellis 2 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 2 -qdiff 4 -wpredp 2 -rc_lookahead 50 -acodec libfaac -ab 384k -ar 48000 -ac 2 {outputFile}",".mp4","ffmpeg"));
		v_prof.add(new CoderProfile("Playstation Vita","-i {inputFile} -f psp -r 29.97 -b 768k -ar 24000 -ab 128k {outputFile}",".mp4","ffmpeg"));
			

		/////MENCODER///////
		v_prof.add(new CoderProfile("PSP","-sws 9 -vf scale=-3:272,expand=480:272 -lavcopts aspect=16/9 -oac faac -faacopts br=128:mpeg=4:object=2:raw -ovc x264 -x264encopts bitrate=650:global_header:partitions=all:trellis=1:vbv_maxrate=768:vbv_bufsize=2000:level_idc=30 -of lavf -af lavcresample=48000,channels=2 -lavfopts format=psp -o {outputFile} {inputFile}",".mp4","mencoder"));
		v_prof.add(new CoderProfile("PSP with Sub","-sws 9 -vf scale=-3:272,expand=480:272 -lavcopts aspect=16/9 -oac faac -faacopts br=128:mpeg=4:object=2:raw -ovc x264 -x264encopts bitrate=650:global_header:partitions=all:trellis=1:vbv_maxrate=768:vbv_bufsize=2000:level_idc=30 -of lavf -af lavcresample=48000,channels=2 -lavfopts format=psp -sub {subtitleFile} -subfont-text-scale 3.0 -subpos 95 -utf8 -o {outputFile} {inputFile}",".mp4","mencoder"));
		v_prof.add(new CoderProfile("MP4","{inputFile} -o {outputFile} -lavfopts format=mp4 -faacopts mpeg=4:object=2:raw:br=128 -oac faac -ovc x264 -sws 9 -x264encopts nocabac:level_idc=30:bframes=0:global_header:threads=auto:subq=5:frameref=6:partitions=all:trellis=1:chroma_me:me=umh:bitrate=500 -of lavf",".mp4","mencoder"));
		v_prof.add(new CoderProfile("MP4 with SUB", "{inputFile} -o {outputFile} -lavfopts format=mp4 -faacopts mpeg=4:object=2:raw:br=128 -oac faac -ovc x264 -sws 9 -x264encopts nocabac:level_idc=30:bframes=0:global_header:threads=auto:subq=5:frameref=6:partitions=all:trellis=1:chroma_me:me=umh:bitrate=500 -of lavf -sub {subtitleFile} -subfont-text-scale 3.0 -subpos 95 -utf8",".mp4","mencoder"));



		Connection conn=null;
		PreparedStatement query=null; 
		ResultSet res=null;
		try{
			// A new connection is opened for each call and closed in the finally block below.
			conn =DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");

			// Creating the table when it is absent lets a fresh database yield zero user profiles
			// instead of a failing select.
			query=conn.prepareStatement("create table IF NOT EXISTS ffmpeg (name primary key ,command, container, program)");
			query.executeUpdate();

			query=conn.prepareStatement("select * from ffmpeg");
			res=query.executeQuery();
			while(res.next()){
				// Columns are read by position in table order (name, command, container, program).
				// Rows go after the built-ins, so the indices of the built-in profiles do not
				// change.
				v_prof.add(new CoderProfile(res.getString(1),res.getString(2),res.getString(3),res.getString(4),false));
			}
		}catch(Exception e){
			// Any database error is only printed; the built-in profiles are still shown.
			e.printStackTrace();
		}finally{
			try{
				if(res!=null)
					res.close();
				if(query!=null)
					query.close();
				if(conn!=null)
					conn.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}





		// riempimento
		if(profiles1.getActionListeners().length>0){
			// Taking the listener off before refilling keeps the selection changes caused by
			// removeAllItems and addItem from overwriting the saved FFMPEGprofile1 choice or the
			// command text.
			profiles1.removeActionListener(profiles1.getActionListeners()[0]);
		}
		profiles1.removeAllItems();
		for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
			CoderProfile cp=it.next();
			String program=cp.getProgram();

			if(program.length()!=0){
				program=" ["+program+"]";}
			// Display text is the name plus " [program]" when a program is set, e.g. "XVID
			// [ffmpeg]"; encodeVideo rebuilds the same text to match the saved choice.
			profiles1.addItem(cp.getName()+program);
		}
		// When the saved text matches no item, for example after its profile was deleted, the
		// combo keeps the first item that was added.
		profiles1.setSelectedItem(UI.node.get("FFMPEGprofile1",""));

		if(profiles2.getActionListeners().length>0){
			profiles2.removeActionListener(profiles2.getActionListeners()[0]);
		}
		profiles2.removeAllItems();
		for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
			CoderProfile cp=it.next();
			String program=cp.getProgram();

			if(program.length()!=0){
				program=" ["+program+"]";}
			profiles2.addItem(cp.getName()+program);}
		profiles2.setSelectedItem(UI.node.get("FFMPEGprofile2",""));

		if(profiles3.getActionListeners().length>0){
			profiles3.removeActionListener(profiles3.getActionListeners()[0]);
		}
		profiles3.removeAllItems();
		for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
			CoderProfile cp=it.next();
			String program=cp.getProgram();

			if(program.length()!=0){
				program=" ["+program+"]";}
			profiles3.addItem(cp.getName()+program);
		}
		profiles3.setSelectedItem(UI.node.get("FFMPEGprofile3",""));

		if(profiles4.getActionListeners().length>0){
			profiles4.removeActionListener(profiles4.getActionListeners()[0]);
		}
		profiles4.removeAllItems();
		for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
			CoderProfile cp=it.next();
			String program=cp.getProgram();

			if(program.length()!=0){
				program=" ["+program+"]";}
			profiles4.addItem(cp.getName()+program);
		}
		profiles4.setSelectedItem(UI.node.get("FFMPEGprofile4",""));

		if(profiles5.getActionListeners().length>0){
			profiles5.removeActionListener(profiles5.getActionListeners()[0]);
		}
		profiles5.removeAllItems();
		for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
			CoderProfile cp=it.next();
			String program=cp.getProgram();

			if(program.length()!=0){
				program=" ["+program+"]";}
			profiles5.addItem(cp.getName()+program);
		}
		profiles5.setSelectedItem(UI.node.get("FFMPEGprofile5",""));

		
	
		// Saves the display text and shows the command of the same index in v_prof; any failure is
		// shown in an error dialog.
		profiles1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					if(profiles1.getSelectedItem()!=null){
						UI.node.put("FFMPEGprofile1",profiles1.getSelectedItem().toString());
						command.setText(v_prof.get(profiles1.getSelectedIndex()).getCommand());
					}
				}catch(Exception ex){
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				}				
			}
		});

		// Same handling for the mp4 slot, saved under FFMPEGprofile2.
		profiles2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					if(profiles2.getSelectedItem()!=null){
						UI.node.put("FFMPEGprofile2",profiles2.getSelectedItem().toString());
						command.setText(v_prof.get(profiles2.getSelectedIndex()).getCommand());
					}
				}catch(Exception ex){
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				}				
			}
		});

		// Same handling for the mkv slot, saved under FFMPEGprofile3.
		profiles3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					if(profiles3.getSelectedItem()!=null){
						UI.node.put("FFMPEGprofile3",profiles3.getSelectedItem().toString());
						command.setText(v_prof.get(profiles3.getSelectedIndex()).getCommand());
					}
				}catch(Exception ex){
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);

				}				
			}
		});

		// Same handling for other extensions, saved under FFMPEGprofile4.
		profiles4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					if(profiles4.getSelectedItem()!=null){
						UI.node.put("FFMPEGprofile4",profiles4.getSelectedItem().toString());
						command.setText(v_prof.get(profiles4.getSelectedIndex()).getCommand());
					}
				}catch(Exception ex){
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				}				
			}
		});

		
		// Same handling for subtitle files, saved under FFMPEGprofile5.
		profiles5.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					if(profiles5.getSelectedItem()!=null){
						UI.node.put("FFMPEGprofile5",profiles5.getSelectedItem().toString());
						command.setText(v_prof.get(profiles5.getSelectedIndex()).getCommand());
					}
				}catch(Exception ex){
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				}				
			}
		});
		
	
	}

	
	

	/**
	 * Builds a new main_Panel on each call: header in the north; command view, start button and
	 * status console in the south; profile settings and options in the center. It ends by adding
	 * or selecting the tab and, when no program slot is filled, opening the help dialog.
	 */
	public void showVideoTranscoderPanel(){
		try{
			main_Panel=new BackgroundPanel("");

			JPanel header=new JPanel();

			header.add(new JLabel(new javax.swing.ImageIcon(getClass().getResource("/TV/transcoder.png"))));


			main_Panel.add(header,BorderLayout.NORTH);


			// Read-only; the template is only displayed here and is changed through the profile
			// dialogs.
			command.setEditable(false);
			Box jtbox=Box.createVerticalBox();
			JScrollPane areaScrollPane=new JScrollPane(command);
			areaScrollPane.setPreferredSize(new Dimension(2000,80));
			areaScrollPane.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jtbox.add(areaScrollPane);




			DefaultCaret caret=(DefaultCaret)outputArea.getCaret();
			// ALWAYS_UPDATE moves the caret on every append, including appends from other threads,
			// so the console keeps scrolling to the newest output.
			caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
			JScrollPane sp=new JScrollPane(outputArea);
			sp.setPreferredSize(new Dimension(2000,UI.HEIGHT/5));
			JPanel pp=new JPanel(new BorderLayout());
			TitledBorder bor1=BorderFactory.createTitledBorder("Status console");
			pp.setBorder(bor1);
			pp.add(sp,BorderLayout.CENTER);





			JPanel startPanel=new JPanel();
			startPanel.add(start_encoding);
			jtbox.add(startPanel);
			jtbox.add(pp);
			main_Panel.add(jtbox,BorderLayout.SOUTH);






			JPanel centerPanel=new JPanel(new BorderLayout());



			Box sxBox=Box.createVerticalBox();
			TitledBorder bor=BorderFactory.createTitledBorder("Transcoding settings");
			sxBox.setBorder(bor);
			sxBox.setPreferredSize(new Dimension(400,400));
			sxBox.setMaximumSize(new Dimension(400,400));
			sxBox.setMinimumSize(new Dimension(100,400));
			// The five labels pair with profiles1 to profiles5 below, in the extension order that
			// encodeVideo uses.
			JPanel p1=new JPanel();p1.add(new JLabel("<html>&nbsp;<b>avi</b>&nbsp;</html>"));
			JPanel p2=new JPanel();p2.add(new JLabel("<html>&nbsp;<b>mp4</b>&nbsp;</html>"));
			JPanel p3=new JPanel();p3.add(new JLabel("<html>&nbsp;<b>mkv</b>&nbsp;</html>"));		
			JPanel p4=new JPanel();p4.add(new JLabel("<html>&nbsp;<b>other</b>&nbsp;</html>"));
			JPanel p5=new JPanel();p5.add(new JLabel("<html>&nbsp;<b>srt</b>&nbsp;</html>"));	



			JButton add_preset=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/add_preset.png")));
			add_preset.setPreferredSize(new Dimension(26,24));
			add_preset.setMaximumSize(new Dimension(26,24));
			add_preset.setToolTipText("Add new profile");					
			// Opens the profile editor with an empty name and this instance, but only after at
			// least one program slot has been filled.
			add_preset.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						int c=0;
						// c counts the filled slots among the nine TranscodingProgramN
						// preferences.
						for(int i=1;i<=9;i++){
							String pg=UI.node.get("TranscodingProgram"+i,"");						
							if(pg.equals("")==false){
								String pn=pg.replaceAll("\\\\","/");
								if(pn.length()!=0){
									c++;
								}
							}
						}

						if(c==0){
							JOptionPane.showMessageDialog(null,"You must define at least one transcoding program before adding a new profile","error",JOptionPane.ERROR_MESSAGE);
							return;
						}


						new ProfilePanel("",VideoTranscoder.this);					
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}});					
			JButton remove_preset=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/delete_preset.png")));
			remove_preset.setPreferredSize(new Dimension(26,24));
			remove_preset.setMaximumSize(new Dimension(26,24));
			remove_preset.setToolTipText("Remove profile");
			// Opens a modal dialog listing the deletable profiles; OK deletes the chosen one from
			// the ffmpeg table and rebuilds the lists.
			remove_preset.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						final JDialog jd=new JDialog();
						jd.setSize(400,200);
						// Centers the dialog from the UI size: with a width of 1200 and a height
						// of 800, the dialog is placed at (400, 300).
						jd.setLocation((UI.WIDTH-400)/2,(UI.HEIGHT-200)/2);
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/delete_preset.png")));
						jd.setResizable(false);
						jd.setTitle("Profile removing");
						jd.setModal(true);

						JPanel hbox=new JPanel();
						final JComboBox<String> prof=new JComboBox<String>();
						for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
							CoderProfile cp=it.next();

							// Only profiles whose isDefault_prof is false are listed; the database
							// rows are created with that flag false.
							if(cp.isDefault_prof()==false){
								prof.addItem(cp.getName());
							}
						}

						hbox.add(prof);

						JPanel okPanel=new JPanel();
						JButton ok=new JButton("Remove profile");
						ok.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent event){
								Object selected=prof.getSelectedItem();

								if(selected!=null){


									Connection conn=null;
									PreparedStatement query=null; 
									try{
										conn =DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");

										// The name column is the primary key, and the combo shows
										// plain names without the program suffix, so the selected
										// text matches the row.
										query=conn.prepareStatement("DELETE FROM ffmpeg WHERE name=?");
										query.setString(1,selected.toString());
										query.executeUpdate();
									}catch(Exception ex){
										ex.printStackTrace();
									}finally{
										try{						
											if(query!=null)
												query.close();
											if(conn!=null)
												conn.close();
										}catch(Exception e){}
									}

									// Runs even when the delete failed, since that error is only
									// printed; the dialog then closes.
									updatePesets();
									jd.setVisible(false);
								}
							}
						});	
						okPanel.add(ok);



						Box vbox=Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(20));
						vbox.add(hbox);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(Box.createVerticalStrut(20));
						vbox.add(okPanel);
						jd.add(vbox);				
						jd.setVisible(true);
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}});
			JButton edit_preset=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/edit_preset.png")));
			edit_preset.setPreferredSize(new Dimension(26,24));
			edit_preset.setMaximumSize(new Dimension(26,24));
			edit_preset.setToolTipText("Edit profile");
			// Opens the same kind of chooser; OK passes the chosen name to the profile editor once
			// at least one program slot is filled.
			edit_preset.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						final JDialog jd=new JDialog();
						jd.setSize(400,200);
						jd.setLocation((UI.WIDTH-400)/2,(UI.HEIGHT-200)/2);
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/edit_preset.png")));
						jd.setResizable(false);
						jd.setTitle("Profile editing");
						jd.setModal(true);

						JPanel hbox=new JPanel();
						final JComboBox<String> prof=new JComboBox<String>();
						for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
							CoderProfile cp=it.next();

							if(cp.isDefault_prof()==false){
								prof.addItem(cp.getName());}
						}

						hbox.add(prof);

						JPanel okPanel=new JPanel();
						JButton ok=new JButton("Edit profile");
						ok.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent event){
								// Closing the chooser first means the missing-program message, or
								// the editor, appears after this modal dialog is gone.
								jd.dispose();

								Object selected=prof.getSelectedItem();

								if(selected!=null){

									try{
										//controllo sia stato definito almeno un ffmpeg prima di proseguire
										int c=0;
										for(int i=1;i<=9;i++){
											String pg=UI.node.get("TranscodingProgram"+i,"");						
											if(pg.equals("")==false){
												String pn=pg.replaceAll("\\\\","/");
												if(pn.length()!=0){
													c++;
												}
											}
										}

										if(c==0){
											JOptionPane.showMessageDialog(null,"You must define at least one transcoding program before adding a new profile","error",JOptionPane.ERROR_MESSAGE);
											return;
										}


										new ProfilePanel(selected.toString(),VideoTranscoder.this);					
									}catch(Exception ex){
										JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
									}



								}
							}
						});	
						okPanel.add(ok);



						Box vbox=Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(20));
						vbox.add(hbox);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(Box.createVerticalStrut(20));
						vbox.add(okPanel);
						jd.add(vbox);				
						jd.setVisible(true);
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);	
					}
				}});








			JButton log=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/trans_log.png")));
			log.setToolTipText("Transcoding log");


			// Shows transcodings_log.html from the program folder in a read-only HTML view,
			// colored from the current look and feel.
			log.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					try{
						JDialog resoconto=new JDialog();
						final JEditorPane editor=new JEditorPane();
						resoconto.setResizable(false);
						resoconto.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/trans_log.png")));
						resoconto.setTitle("Transcoding log");
						resoconto.setSize(UI.WIDTH/2+200,UI.HEIGHT/2+100);
						resoconto.setLocationRelativeTo(null);
						resoconto.setModal(true);
						editor.setEditable(false);
						editor.setContentType("text/html");

						BufferedReader in=new BufferedReader(new FileReader(UI.programFolder+"transcodings_log.html"));
						StringBuilder sb=new StringBuilder();
						String str="";
						while((str=in.readLine())!=null){
							// readLine drops the line breaks, so only markup in the file separates
							// its entries.
							sb.append(str);}
						in.close();
						JPanel logPanel=new JPanel(new BorderLayout());
						JScrollPane span=new JScrollPane(editor);
						logPanel.add(span,BorderLayout.CENTER);
						// Masking with 0x00ffffff drops the alpha byte, and OR-ing 0x1000000
						// forces seven hex digits, so substring(1) leaves exactly six digits with
						// leading zeros. For example, 0x0000ff becomes "10000ff" and then
						// "0000ff".
						editor.setText("<html><body bgcolor=\""+Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB()& 0x00ffffff | 0x1000000).substring(1)+"\" text=\""+Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB()& 0x00ffffff | 0x1000000).substring(1)+"\">"+sb.toString()+"</body></html>");
						resoconto.setContentPane(logPanel);
						resoconto.setVisible(true);
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}  });



			JButton stop=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/stop_transcoding.png")));
			stop.setToolTipText("End all transcodings");

			// Destroys the process of each running task and empties the queue while holding the
			// lock. A run waiting on its process reaches its finally block only after this block
			// releases the lock, and finds no queued file to start.
			stop.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					try{
						synchronized(running_tasks){
						for(Iterator<Task> it=running_tasks.iterator();it.hasNext();){
							Task tsk=it.next();
							Process pp=tsk.getProcess();
							if(pp!=null){
								pp.destroy();}
						}					
						// Removing the list from itself empties it.
						queued_tasks.removeAll(queued_tasks);
						}
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}  });


			JButton monitor=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/task-manager.png")));
			monitor.setToolTipText("Task Monitor");

			// Shows a table of running and queued tasks taken at the moment the dialog opens; the
			// table does not refresh while the dialog is open.
			monitor.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					try{
						int WIDTH=(UI.WIDTH/2+200);
						int HEIGHT=350;
						JDialog jd=new JDialog();
						jd.setModal(true);
						jd.setTitle("Task Monitor");
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/task-manager.png")));
						jd.setResizable(false);
						jd.setSize(WIDTH,HEIGHT);
						jd.setLocation((UI.WIDTH-WIDTH)/2,(UI.HEIGHT-HEIGHT)/2);

						final JTable tab=new JTable();

						final NonEditableTableModel dtm=new NonEditableTableModel();
						dtm.addColumn("FILE");
						dtm.addColumn("DATE");
						dtm.addColumn("STATUS");

						// Both lists are read under the lock, so a task that finishes meanwhile
						// cannot change them during the iteration.
						synchronized(running_tasks){
						for(Iterator<Task> it=running_tasks.iterator();it.hasNext();){
							Task ts=it.next();
							dtm.addRow(new Object[]{ts.getFilename(),ts.getStart_date(),"running"});
						}

						for(Iterator<Task> it=queued_tasks.iterator();it.hasNext();){
							Task ts=it.next();
							dtm.addRow(new Object[]{ts.getFilename(),ts.getStart_date(),"queued"});
						}
						}


						tab.setModel(dtm);
						// Right-clicking a row offers "End task" through TablePopupListener.
						tab.addMouseListener(new TablePopupListener(tab));
						tab.setDefaultRenderer(Object.class, new CenteredColumn());
						tab.getTableHeader().setReorderingAllowed(false);
						tab.getColumn("STATUS").setPreferredWidth(100);
						tab.getColumn("STATUS").setMaxWidth(100);
						tab.getColumn("DATE").setPreferredWidth(250);
						tab.getColumn("DATE").setMaxWidth(250);

						jd.add(new JScrollPane(tab),BorderLayout.CENTER);
						jd.setVisible(true);

					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}  });





			JButton openFolder=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/Open_Folder.png")));
			openFolder.setToolTipText("Open output folder");

			openFolder.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					try{
						
					// Opens the saved output folder; any exception is shown in a dialog.
					CrossPlatformFolderOpener.openFolder(UI.node.get("outputPathFFMPEG",""));
				
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}  });
			
			
			
			
			
			JPanel addpr=new JPanel();
			addpr.add(add_preset);
			addpr.add(remove_preset);
			addpr.add(edit_preset);

			p1.add(profiles1);
			p2.add(profiles2);
			p3.add(profiles3);
			p5.add(profiles5);
			p4.add(profiles4);




			sxBox.add(p1);
			sxBox.add(p2);
			sxBox.add(p3);
			sxBox.add(p4);		
			sxBox.add(p5);
			sxBox.add(addpr);




			centerPanel.add(sxBox,BorderLayout.WEST);



			// Lists the configured programs by name: the slot value C:\tools\ffmpeg.exe becomes
			// C:/tools/ffmpeg.exe and is shown as ffmpeg.
			for(int i=1;i<=9;i++){
				String pg=UI.node.get("TranscodingProgram"+i,"");
				if(pg.equals("")==false){
					String pn=pg.replaceAll("\\\\","/");
					String prg_name="";
					if(pn.length()!=0){
						prg_name=programName(pn);
					}
					pbox.addItem(prg_name);}}









			JButton addProgram=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/setProgram.png")));
			addProgram.setToolTipText("Add program");
			// Opens a dialog with one row per program slot; each row saves its slot as soon as a
			// file is chosen, and OK only refreshes pbox and closes the dialog.
			addProgram.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					try{
						int WIDTH=UI.WIDTH/2;
						int HEIGHT=500;
						JDialog jd=new JDialog();
						jd.setModal(true);
						jd.setTitle("Program selection");
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/setProgram.png")));
						jd.setResizable(false);
						jd.setSize(UI.WIDTH/2,HEIGHT);
						jd.setLocation((UI.WIDTH-WIDTH)/2,(UI.HEIGHT-HEIGHT)/2);

						JButton ok=new JButton("OK");
						ok.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent event){
								try{
									pbox.removeAllItems();
									for(int i=1;i<=9;i++){
										String pg=UI.node.get("TranscodingProgram"+i,"");
										if(pg.equals("")==false){
											String pn=pg.replaceAll("\\\\","/");
											String prg_name="";
											if(pn.length()!=0){
												prg_name=programName(pn);
											}
											pbox.addItem(prg_name);}}
									jd.setVisible(false);
								}catch(Exception e){
									JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
								}
							}								
						});

						Box vbox=Box.createVerticalBox();		
						vbox.add(Box.createVerticalStrut(20));
						for(int i=1;i<=9;i++){
							// This is the getPanel(int) overload, which builds the row for slot i,
							// not the tab method.
							JPanel p=getPanel(i);
							vbox.add(p);
						}
						JPanel okPanel=new JPanel();
						okPanel.add(ok);
						vbox.add(okPanel);
						jd.add(vbox,BorderLayout.CENTER);
						jd.setVisible(true);
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}} );

			JPanel filePanel=new JPanel();
			filePanel.add(new JLabel("Input file: "));
			final JTextField input_file=new JTextField();
			input_file.setPreferredSize(new Dimension(400,25));
			JButton sel=new JButton("Select");
			sel.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						// Starts in the SubDirectory preference, or in Serial under the user's
						// home when it is unset; VideoFilter limits which files are listed.
						JFileChooser fc = new JFileChooser(new File(UI.node.get("SubDirectory",System.getProperty("user.home")+"/Serial")));
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fc.setFileFilter(new VideoFilter());
						int g=fc.showOpenDialog(null);
						if(g==JFileChooser.APPROVE_OPTION){
							String filename=fc.getSelectedFile().getPath();
							input_file.setText(filename);
							inputFile=filename;


							// The text after the last dot selects the combo by the same rule as
							// encodeVideo: "show.S01E01.mkv" gives "mkv" and profiles3. A name
							// without a dot yields the whole name and falls through to profiles4.
							String ext=filename.substring(filename.lastIndexOf(".")+1,filename.length());
							String comm="";
							if(ext.equalsIgnoreCase("mp4")){
								comm=v_prof.get(profiles2.getSelectedIndex()).getCommand();
							}else if(ext.equalsIgnoreCase("avi")){
								comm=v_prof.get(profiles1.getSelectedIndex()).getCommand();
							}else if(ext.equalsIgnoreCase("mkv")){
								comm=v_prof.get(profiles3.getSelectedIndex()).getCommand();
							}else if(ext.equalsIgnoreCase("srt")){
								comm=v_prof.get(profiles5.getSelectedIndex()).getCommand();
							}else{					
								comm=v_prof.get(profiles4.getSelectedIndex()).getCommand();
							}
							command.setText(comm);
						}
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}});
			input_file.setEditable(false);
			filePanel.add(sel);
			filePanel.add(input_file);

			JPanel outfilePanel=new JPanel();
			outfilePanel.add(new JLabel("Output path: "));
			final JTextField output_path=new JTextField();
			output_path.setPreferredSize(new Dimension(400,25));
			JButton sel2=new JButton("Select");
			// Choosing a folder saves it at once under outputPathFFMPEG.
			sel2.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser(new File(UI.node.get("SubDirectory",System.getProperty("user.home")+"/Serial")));
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						int g=fc.showOpenDialog(null);
						String filename="";
						if(g==JFileChooser.APPROVE_OPTION){
							filename=fc.getSelectedFile().getPath();
							output_path.setText(filename);
							UI.node.put("outputPathFFMPEG",filename);
						}
						// Cancelling the chooser keeps the saved path.
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}});

			// A typed path is saved only when Enter is pressed in the field.
			output_path.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						UI.node.put("outputPathFFMPEG",output_path.getText());
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}});
			output_path.setText(UI.node.get("outputPathFFMPEG",""));

			outfilePanel.add(sel2);
			outfilePanel.add(output_path);
			outfilePanel.add(new InformationLabel("<html>Output path for transcoded files; "+
					"if empty the transcoded files will be written to the same directory as the input file</html>"));
			
			// Runs encodeVideo on a new thread so the event thread is not held while it waits for
			// the processes; inputFile is read when the thread starts.
			start_encoding.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					Runnable r=new Runnable(){
						public void run(){
							encodeVideo(inputFile,true);
						}};
						Thread t=new Thread(r);
						t.start();	

				}} );





			Box vbox=Box.createVerticalBox();


			JPanel infoPanel=new JPanel();
			JButton info=new JButton(new javax.swing.ImageIcon(getClass().getResource("/TV/qm.png")));
			info.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					showInfoDialog();
				}	
			});


			JPanel hbox5=new JPanel();
			hbox5.add(new JLabel("Max concurrent tasks: "));
			final JComboBox<String> maxt=new JComboBox<String>();
			
				int cores = Runtime.getRuntime().availableProcessors();
			// Offers 1 up to the processor count as the limit that encodeVideo checks.
			for(int i=1;i<=cores;i++){
				maxt.addItem(String.valueOf(i));
			}
			
			
			hbox5.add(maxt);
			// If the saved value exceeds the current processor count, no item matches and the
			// combo keeps "1" while the preference is unchanged.
			maxt.setSelectedItem(UI.node.get("MaxThreads","1"));			
			maxt.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					UI.node.put("MaxThreads",maxt.getSelectedItem().toString());
				}
			});

			infoPanel.add(info);
			infoPanel.add(log);		
			infoPanel.add(stop);
			infoPanel.add(monitor);
			infoPanel.add(openFolder);
			infoPanel.add(hbox5);
			
			vbox.add(infoPanel);						
			vbox.add(Box.createVerticalStrut(10));




			JPanel ff1=new JPanel();
			ff1.add(new JLabel("Available programs: "));
			ff1.add(pbox);
			ff1.add(addProgram);




			JPanel transcodeVideoPanel=new JPanel();
			final JComboBox<String> transcodeVideo=new JComboBox<String>();
			transcodeVideo.addItem("Do not transcode");
			transcodeVideo.addItem("Transcode all video files");
			transcodeVideo.addItem("Transcode selected TVSeries only");
			// The choice is saved by its text under transcodeVideo; this class only stores it.
			transcodeVideo.setSelectedItem(UI.node.get("transcodeVideo","Do not transcode"));
			transcodeVideoPanel.add(new JLabel("Automatic Transcoding: "));
			transcodeVideoPanel.add(transcodeVideo);



			transcodeVideo.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					UI.node.put("transcodeVideo",transcodeVideo.getSelectedItem().toString());
				}
			});

			vbox.add(transcodeVideoPanel);

			vbox.add(ff1);


			JPanel ff2=new JPanel();




			vbox.add(ff2);



			JPanel op=new JPanel();
			op.add(outfilePanel);
			vbox.add(op);

			JPanel fp=new JPanel();
			fp.add(filePanel);
			vbox.add(fp);







			JPanel box_panel=new JPanel();
			box_panel.add(vbox);
			centerPanel.add(box_panel,BorderLayout.CENTER);










			main_Panel.add(centerPanel,BorderLayout.CENTER);







			// Adds or selects the tab now that main_Panel is complete.
			getPanel();

			int c=0;
			// Counts the filled program slots so that the help dialog opens when none is set.
			for(int i=1;i<=9;i++){
				String pg=UI.node.get("TranscodingProgram"+i,"");						
				if(pg.equals("")==false){
					String pn=pg.replaceAll("\\\\","/");
					if(pn.length()!=0){
						c++;
					}
				}
			}

			if(c==0){
				showInfoDialog();
			}


		}catch(Exception e){
			// Errors while building are only printed, so the tab may be missing or only partly
			// built.
			e.printStackTrace();
		}
	}


	/**
	 * Shows the help text in an InformationPanel of 650 by 450, using the same six-digit hex color
	 * conversion as the log view.
	 */
	private void showInfoDialog(){		
			String black="#"+Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB()& 0x00ffffff | 0x1000000).substring(1);
		String bgcolor="#"+Integer.toHexString(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB()& 0x00ffffff | 0x1000000).substring(1);
		new InformationPanel("Trasncoder informations","<html><body text=\""+black+"\"><font color=\""+bgcolor+"\">FeedTurtle's video transcoder</font> "
				+ "allows you to execute video conversion bettween different formats by using ffmpeg and mencoder, two popular command line video transcoders.<br/> "
				+ "In order to get started youl'have to follow these simple steps:<br/><br/>"
				+ "1- download the proper version of ffmpeg and mencoder for your operating system; "
				+ "Feedturtle suggests you to download <a href=\"http://forum.divxmania.it/automen-v7-13-11-2011/t12649.html\">AutoMen 7</a>, that will include "
				+ "all the programs you need.<br/>"
				+ "2- set the path to ffmpeg and mencoder executables (ffmpeg.exe and mencoder.exe) clicking on the \"Add program\" button. "
				+ "Ffmpeg and mencoder aren't your only options; you can use any external program or script that can receive some input parameters.<br/>"
				+ "3- select a proper trancoding profile for each video format in the \"Transcoding settings\" section; you can also create customized "
				+ "transcoding profiles.<br/><br/>"
				+ "Now you can choose to trancode video manually or automatically: <br/>"
				+ "<b>Manual Trancode: </b>Just select an input file and click on \"Start transcoding\" button to start a new transcoding task.<br/>"
				+ "<b>Automatic Trancode: </b>in order to enable automatic transcode you'll need to select an \"Automatic Transcoding\" option: "
				+ "by selecting \"Transcode all video files\", all the video files you download (and subtitles too) will be transcoded according to the profile defined; "
				+ "by selecting \"Transcode selected TVSeries only\", you'll enable the transcoding for selected TV series only."
				+ "<body></html>",650,450,Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/qm.png")));
		
		
		
	
	}

	/**
	 * Runs or queues one file. Manual runs come from the Start button and report through dialogs;
	 * queued files run with manual false on a new instance and report to transcodings_log.html. An
	 * admitted task runs each line of the profile matched to the file extension as its own
	 * process, passes a temp file from one line to the next, and then reports the summed result.
	 */
	public void encodeVideo(String input_file, final boolean manual){
		// The Task records the file, start time, manual flag and current process, for the monitor
		// and the stop actions.
		final Task ta=new Task();
		boolean go=false;
		ta.setStart_date(new Date());
		ta.setFilename(input_file);
		ta.setManual(manual);
		synchronized(running_tasks){
		// Admits the task while fewer than MaxThreads tasks are running: with MaxThreads 2 and two
		// running, a third call queues its task and returns without doing anything else.
		if(running_tasks.size()<Integer.parseInt(UI.node.get("MaxThreads","1"))){			
			go=true;
			running_tasks.add(ta);
		}else{//coda
			// A queued Task is used only for its file name; a new Task is made when it is
			// dequeued.
			queued_tasks.add(ta);
			UI.transStatus.setText(running_tasks.size()+" running tasks, "+queued_tasks.size()+" queued");
		}
		}



		if(go){
			try{
			start_encoding.setEnabled(false);
			String selfile=input_file;
			// An empty input shows an error only for manual runs, then goes straight to the outer
			// finally.
			if(selfile==null || selfile.length()==0){
				if(manual){
					JOptionPane.showMessageDialog(null,"No input file selected","error",JOptionPane.ERROR_MESSAGE);}
			}else{
				// Backslashes become slashes so the splits below work on Windows paths:
				// C:\tv\show.avi gives path C:/tv, base name show and extension avi.
				selfile=selfile.replaceAll("\\\\","/");

				String ext=selfile.substring(selfile.lastIndexOf(".")+1,selfile.length());
				String path=selfile.substring(0,selfile.lastIndexOf("/"));
				String filname=selfile.substring(selfile.lastIndexOf("/")+1,selfile.lastIndexOf("."));

				String exto="";
				String cmd="";
				String program="";
				String profile_name="";

				// These are the saved display texts of the five combos, not profile names.
				String prof1=UI.node.get("FFMPEGprofile1","");
				String prof2=UI.node.get("FFMPEGprofile2","");
				String prof3=UI.node.get("FFMPEGprofile3","");
				String prof4=UI.node.get("FFMPEGprofile4","");
				String prof5=UI.node.get("FFMPEGprofile5","");


				// Each branch rebuilds a profile's display text and compares it with the saved
				// choice, ignoring case; the first match supplies the extension, command, program
				// and name.
				if(ext.equalsIgnoreCase("mp4")){
					for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
						CoderProfile cp=it.next();
						String ss="";
						if(cp.getProgram().length()!=0){
							ss=" ["+cp.getProgram()+"]";							
						}
						if((cp.getName()+ss).equalsIgnoreCase(prof2)){
							exto=cp.getExtension();
							cmd=cp.getCommand();
							program=cp.getProgram();
							profile_name=cp.getName();
							break;}
					}
				}else if(ext.equalsIgnoreCase("avi")){

					for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
						CoderProfile cp=it.next();
						String ss="";
						if(cp.getProgram().length()!=0){
							ss=" ["+cp.getProgram()+"]";							
						}
						if((cp.getName()+ss).equalsIgnoreCase(prof1)){
							exto=cp.getExtension();
							cmd=cp.getCommand();
							program=cp.getProgram();
							profile_name=cp.getName();
							break;}
					}
				}else if(ext.equalsIgnoreCase("mkv")){

					for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
						CoderProfile cp=it.next();
						String ss="";
						if(cp.getProgram().length()!=0){
							ss=" ["+cp.getProgram()+"]";							
						}
						if((cp.getName()+ss).equalsIgnoreCase(prof3)){
							exto=cp.getExtension();
							cmd=cp.getCommand();
							program=cp.getProgram();
							profile_name=cp.getName();
							break;}
					}
				}else if(ext.equalsIgnoreCase("srt")){
					for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
						CoderProfile cp=it.next();
						String ss="";
						if(cp.getProgram().length()!=0){
							ss=" ["+cp.getProgram()+"]";							
						}
						if((cp.getName()+ss).equalsIgnoreCase(prof5)){
							exto=cp.getExtension();
							cmd=cp.getCommand();
							program=cp.getProgram();
							profile_name=cp.getName();
							break;}
					}
				}else{					
					for(Iterator<CoderProfile> it=v_prof.iterator();it.hasNext();){
						CoderProfile cp=it.next();
						String ss="";
						if(cp.getProgram().length()!=0){
							ss=" ["+cp.getProgram()+"]";
						}
						if((cp.getName()+ss).equalsIgnoreCase(prof4)){
							exto=cp.getExtension();
							cmd=cp.getCommand();
							program=cp.getProgram();
							profile_name=cp.getName();
							break;}
					}
				}
				// "No transcoding" ends the run without any message or log line.
				if(profile_name.equals("No transcoding")==false){
					String outputPath=UI.node.get("outputPathFFMPEG","");
					// An empty output path preference means the output goes to the input's folder.
					if(outputPath.length()==0){
						outputPath=path;
					}
					
					
					// Output name is the base name plus the profile extension: /tv/show.avi with
					// .mp4 gives /tv/show.mp4, or /tv/show_transcoded.mp4 when that file already
					// exists.
					String outputFile=outputPath+"/"+filname+exto;		
					File of=new File(outputFile);
					if(of.exists()){
						outputFile=outputPath+"/"+filname+"_transcoded"+exto;}

					StringTokenizer stCMD=new StringTokenizer(cmd,"\n");
					// A profile preference that is unset or matches no profile runs nothing: a failure.
					int exitValGlobal=profile_name.length()==0?1:0;
					String currentOutputFile="";
					String currentInputFile="";
					int cmd_count=0;
					// each line of the profile command is run as a separate process
					while(stCMD.hasMoreTokens()){
						// Reset on every line so the finally block deletes only a temp input that
						// this line consumed.
						currentInputFile="";
						try{
							int o=1;
							String tt=stCMD.nextToken();
							System.out.println(tt);
							StringTokenizer st=new StringTokenizer(tt);
							// One slot more than the tokens, because slot 0 holds the executable.
							String[] arguments=new String[st.countTokens()+1];


							// The profile's program name is looked up among the configured slots;
							// when it is not found the line throws and counts as a failure.
							String executable=getExecutablePath(program,1);

							if(executable.length()==0){
								throw new Exception("Cannot run command; transcoding program not defined");
							}

							arguments[0]=executable;
							int out_index=0;
							while(st.hasMoreTokens()){
								String t=st.nextToken();

								// Placeholders are matched ignoring case; any other token is
								// passed through as it stands.
								if(t.equalsIgnoreCase("{inputFile}")){
									File f=new File(input_file);
									arguments[o]=f.getAbsolutePath();
								}else if(t.equalsIgnoreCase("{outputFile}")){
									File f=new File(outputFile);
									arguments[o]=f.getAbsolutePath();
								}else if(t.equalsIgnoreCase("{tempOutputFile}")){
									// The temp output is named after the output file and the line
									// index, e.g. /tv/show.mp4_temp0 for the first line; out_index
									// remembers its slot.
									File f=new File(outputFile+"_temp"+cmd_count);
									arguments[o]=f.getAbsolutePath();
									out_index=o;
								}else if(t.equalsIgnoreCase("{subtitleFile}")){

									File fi=new File(input_file);
									String fo=fi.getParentFile().getAbsolutePath();
									// The subtitle path is the input's folder plus the base name
									// and ".srt".
									String subtitle=fo+"/"+filname+".srt";						
									File f=new File(subtitle);
									arguments[o]=f.getAbsolutePath();
								}else if(t.equalsIgnoreCase("{videoFile}")){									
									File fi=new File(input_file);
									File folder=fi.getParentFile();
									// Takes the first file in the input's folder named base name
									// plus .avi, .mp4 or .mkv, ignoring case; when none matches,
									// the slot stays null, pb.start() throws and the line counts
									// as a failure.
									File[] files=folder.listFiles();
									for(int g=0;g<files.length;g++){
										if(files[g].getName().equalsIgnoreCase(filname+".avi") || files[g].getName().equalsIgnoreCase(filname+".mp4") || files[g].getName().equalsIgnoreCase(filname+".mkv")){
											arguments[o]=files[g].getAbsolutePath();
											break;
										}
									}	
								}else if(t.equalsIgnoreCase("{tempInputFile}")){
									if(currentOutputFile.length()!=0){
										arguments[o]=currentOutputFile;
										// The previous line's temp output becomes this line's
										// input and is recorded so the finally block deletes it
										// after this line.
										currentInputFile=currentOutputFile;
									}
								}else if(getExecutablePath(t,2).length()!=0){
									arguments[0]=getExecutablePath(t,2);
									System.out.println(getExecutablePath(t,2));
									arguments[o]="";
								}else{
									arguments[o]=t;
								}
								o++;
							}


							// out_index stays 0 when the line has no {tempOutputFile}: then no temp file
							// is handed on to the next line.
							currentOutputFile=out_index==0?"":arguments[out_index];	

							ProcessBuilder pb=new ProcessBuilder(arguments);
							// Merging stderr into stdout lets the single reader started below
							// drain both streams of the child.
							pb.redirectErrorStream(true);
							if(manual){
								// Manual runs echo the command to the console; automatic runs
								// print it and log the start.
								outputArea.append(pb.command()+"\n");}
							else{
								System.out.println(pb.command());
								series.utilities.LoggerWriter.write(new Date()+" - <b>"+input_file+"</b>: Transcoding started","transcodings_log.html");
							}
							p=pb.start();

							// The task holds the current line's process, so Stop and End task
							// destroy whichever line is running.
							ta.setProcess(p);
							synchronized(running_tasks){
								// The finally block below removes the task after every line, so
								// for a profile with several lines each later line adds it back
								// here.
								if(!running_tasks.contains(ta)){
									running_tasks.add(ta);}
								UI.transStatus.setText(running_tasks.size()+" running tasks, "+queued_tasks.size()+" queued");
							}


							// The hook reads the field p when the JVM exits, so it destroys
							// whichever process this instance started last. One hook is added per
							// command line and removed once its process ends.
							Thread closeChildThread=new Thread(){
								public void run(){
									p.destroy();
								}
							};

							Runtime.getRuntime().addShutdownHook(closeChildThread);
							StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(),"OUTPUT",null,outputArea);
							outputGobbler.start();// Start the gobblers
							int exitVal=p.waitFor(); // Return the exit code for the process
							Runtime.getRuntime().removeShutdownHook(closeChildThread);
							exitValGlobal+=exitVal;
							// Exit codes are summed and the first non-zero code skips the
							// remaining lines. An exception also shows a dialog, counts as a
							// failure and skips the remaining lines.
							if(exitVal!=0){
								break;}
						}catch(Exception ex){
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							exitValGlobal++;
							break;
						}finally{
							// new File("") does not exist, so nothing is deleted when this line
							// used no temp input.
							File f=new File(currentInputFile);
							if(f.exists()){
								f.delete();}

							if(go){
								// After every line the task frees its slot and hands it to the
								// head of the queue, if any.
								String f1=null;
								synchronized(running_tasks){
									running_tasks.remove(ta);
									if(queued_tasks.size()>0){
										f1=queued_tasks.get(0).getFilename();
										queued_tasks.remove(0);
									}
								}
								if(f1!=null){
									// Constructing the instance reruns updatePesets, which reloads
									// the shared v_prof. The call runs on this thread, so the
									// remaining lines of this file and its final report wait until
									// the queued file is done.
									VideoTranscoder v1=new VideoTranscoder();
									v1.encodeVideo(f1,false);									
								}							
								// An empty label means nothing is running or queued.
								if(running_tasks.size()==0 && queued_tasks.size()==0){
									UI.transStatus.setText("");
								}else{
									UI.transStatus.setText(running_tasks.size()+" running tasks, "+queued_tasks.size()+" queued");							
								}}
						}
						// Counts lines so that each temp output gets its own name.
						cmd_count++;
					}

					// Zero means each line exited with 0 and a profile was matched; manual runs
					// get a dialog, automatic runs a green or red log line.
					if(exitValGlobal==0){
						if(manual){	
							JOptionPane.showMessageDialog(null,"Video trancoding successfully completed!");
						}else{														
							series.utilities.LoggerWriter.write(new Date()+" - "+"<font style=\"color:#00FF00;\"><b>"+input_file+"</b>: Transcoding completed"+"</font>","transcodings_log.html");
						}
					}else{
						if(manual){	
							JOptionPane.showMessageDialog(null,"Video transcoding failed","error",JOptionPane.ERROR_MESSAGE);
						}else{
							series.utilities.LoggerWriter.write(new Date()+" - "+"<font style=\"color:red;\"><b>"+input_file+"</b>: Transcoding failed"+"</font>","transcodings_log.html");
						}
					}
				}}
			}finally{
			// An admitted task leaves running_tasks even when the run throws, so it never
			// holds a slot for good.
			synchronized(running_tasks){
				running_tasks.remove(ta);
			}
			}
			// Re-enabled after the outer finally has removed the task.
			start_encoding.setEnabled(true);
		}}











	/**
	 * Offers "End task" for the selected rows of the task monitor table; the menu opens on
	 * whichever of press or release is the popup trigger on the platform.
	 */
	private class TablePopupListener extends MouseAdapter {
		JTable tab;

		public TablePopupListener(JTable t){
			tab=t;
		}

		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}



		private void maybeShowPopup(MouseEvent e) {




			// The menu is built on each press and release but shown only for the popup trigger.
			JPopupMenu popup = new JPopupMenu();



			JMenuItem menuItem1=new JMenuItem("End task",new javax.swing.ImageIcon(getClass().getResource("/TV/erase.png")));
			menuItem1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){			
					try{				 				

						NonEditableTableModel dtm=(NonEditableTableModel)tab.getModel();

						int[] rows=tab.getSelectedRows();						
						if(rows.length!=0){
							// Rows are handled from last to first, so removing one row does not
							// shift the indices of rows still to come.
							for(int i=rows.length-1;i>=0;i--){
								String filename=tab.getValueAt(rows[i],0).toString();

								synchronized(running_tasks){
								for(Iterator<Task> it=running_tasks.iterator();it.hasNext();){
									Task tsk=it.next();
									// Tasks are matched by file name, and each running task with
									// that name has its process destroyed; the run waiting on it
									// then does its own cleanup.
									if(tsk.getFilename().equals(filename)){
										Process pp=tsk.getProcess();
										if(pp!=null){
											pp.destroy();}
										dtm.removeRow(rows[i]);
									}
								}

								for(Iterator<Task> it=queued_tasks.iterator();it.hasNext();){
									Task tsk=it.next();
									if(tsk.getFilename().equals(filename)){
										// The break right after the removal stops the iterator
										// before it can fail on the changed list; only the first
										// queued entry with that name is removed.
										queued_tasks.remove(tsk);
										dtm.removeRow(rows[i]);
										break;
									}
								}
								}
							}}
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}												
				}				
			});
			popup.add(menuItem1);



			if (e.isPopupTrigger()) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}



	/**
	 * Builds the row for program slot i: choosing a file saves its path under TranscodingProgramN
	 * at once, and cancelling the chooser clears the slot.
	 */
	public JPanel getPanel(final int i){		
		JPanel moviePahtsPanel=new JPanel(); 
		moviePahtsPanel.add(new JLabel("Program "+i+" "));						
		final JTextField mPath=new JTextField();
		mPath.setPreferredSize(new Dimension(350,25));
		JButton selpath=new JButton("Select");
		selpath.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {	

				try{
					JFileChooser fc = new JFileChooser();	
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.setCurrentDirectory(new File(System.getProperty("user.home")));															
					int g=fc.showOpenDialog(null);
					if(g==JFileChooser.APPROVE_OPTION){
						mPath.setText(fc.getSelectedFile().getPath());		
						UI.node.put("TranscodingProgram"+i,fc.getSelectedFile().getPath());
					}else if(g==JFileChooser.CANCEL_OPTION){
						mPath.setText("");		
						UI.node.put("TranscodingProgram"+i,"");
					}
				}catch(Exception ex){
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				}
			}});
		moviePahtsPanel.add(selpath);
		moviePahtsPanel.add(mPath);
		mPath.setText(UI.node.get("TranscodingProgram"+i,""));
		return moviePahtsPanel;
	}

	
	/**
	 * The name of a program path: its file name without the extension, if any. For example,
	 * C:/tools/ffmpeg.exe and /usr/bin/ffmpeg both give ffmpeg.
	 */
	static String programName(String pn){
		// Without a slash lastIndexOf gives -1, so the whole string is kept; only the last dot is
		// cut, so x264.r2.exe gives x264.r2.
		String fn=pn.substring(pn.lastIndexOf("/")+1);
		return fn.lastIndexOf(".")<0?fn:fn.substring(0,fn.lastIndexOf("."));
	}

	/**
	 * Returns the names of the filled slots in slot order; duplicate names are kept.
	 */
	public static ArrayList<String> getTranscodingPrograms(){
		ArrayList<String> programs=new ArrayList<String>();
		
		for(int i=1;i<=9;i++){
			String pg=UI.node.get("TranscodingProgram"+i,"");						
			if(pg.equals("")==false){
				String pn=pg.replaceAll("\\\\","/");
				String prg_name="";
				if(pn.length()!=0){
					prg_name=programName(pn);
					programs.add(prg_name);
				}}}
		return programs;
	}
	
	
	/**
	 * Scans all nine slots, and the last matching slot wins; returns "" when none matches. Option
	 * 1 matches the bare name ignoring case, so "FFMPEG" finds C:\bin\ffmpeg.exe and returns
	 * C:/bin/ffmpeg.exe. Option 2 also accepts the name in braces.
	 */
	public String getExecutablePath(String program, int option)throws Exception{
		String executable="";		
		for(int i=1;i<=9;i++){
			String pg=UI.node.get("TranscodingProgram"+i,"");						
			if(pg.equals("")==false){
				String pn=pg.replaceAll("\\\\","/");
				String prg_name="";
				if(pn.length()!=0){
					prg_name=programName(pn);


					if(program.equalsIgnoreCase(prg_name)){
						executable=pn;
					}

					if(option==2 && program.equalsIgnoreCase("{"+prg_name+"}")){
						executable=pn;
					}
				}
			}
		}	
		return executable;
	}




}

/*
 * Shows a small non-modal message dialog with an OK button that closes itself after a countdown.
 * The constructor starts a thread running run, which updates the title each second and hides the
 * dialog when the count passes zero. actionPerformed hides it at once, and isOk later reports
 * whether OK was pressed.
 */
package series.objects;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CustomDialog extends JDialog implements ActionListener, Runnable {
	
	private static final long serialVersionUID = 1321537832633241046L;

	private JButton jButton_Yes=null;
	private JButton jButton_NO=null;
	private boolean OK=false;
	private Thread thread=null;
	/**
	 * The loop runs while this is at least 0, so the title counts 5,4,3,2,1,0: six passes of about
	 * one second each.
	 */
	private int seconds=5;

	public CustomDialog(Frame parent, String msg){
		
		// Non-modal, so the constructor returns right after showing the dialog and the caller must
		// query isOk later.
		super(parent,false);
		this.setSize(new Dimension(300,100));
		
		Toolkit kit=Toolkit.getDefaultToolkit();
		Dimension screenSize=kit.getScreenSize();
		int screenHeight=screenSize.height;
		int screenWidth=screenSize.width;
		// Centring offset from the screen size, e.g. a 1920x1080 screen gives a location of (860,
		// 500).
		this.setLocation((screenWidth-200)/2, (screenHeight-80)/2);
		// The window's close control does nothing, so only the button or the countdown hides the
		// dialog.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setResizable(false);
		
		JPanel hBox=new JPanel();

		jButton_Yes=new JButton("OK");
		jButton_Yes.addActionListener(this);
		jButton_NO=new JButton("NO");
		jButton_NO.addActionListener(this);

		JLabel jLabel=new JLabel(msg);
		JPanel cont=new JPanel(new BorderLayout());
		JPanel p1 = new JPanel();
		p1.add(jLabel);
		hBox.add(jButton_Yes);
		cont.add(p1,BorderLayout.NORTH);
		cont.add(hBox,BorderLayout.CENTER);
		this.add(cont);
		
		thread=new Thread(this);
        thread.start();
        
		this.setVisible(true);

	}

	public void actionPerformed(ActionEvent e) {
		// Any other source leaves OK false; every button press hides the dialog.
		if(e.getSource()==jButton_Yes) {OK=true; }
		this.setVisible(false);
	}

	public void run() {
		
        while(seconds>=0){
        	this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/info.png")));
        	this.setTitle("Closing in "+seconds+" sec");
		try {
            // An interrupt only cuts this second short; the countdown continues.
            Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
			
        seconds--;
        
        }
        
        // Hides the dialog even if a button already did, which is harmless.
        this.setVisible(false);
        
	}
	
	public boolean isOk() {
		
		return OK;
	}

	

}

/*
 * Builds and shows a modal, fixed-size About dialog each time the action fires. actionPerformed
 * reads system properties for the OS, JVM data model, Java version and user name. It picks an
 * edition label and a matching icon from the OS name, then fills a BorderLayout with three panels:
 * system info at the top, credits in the centre, and logo, website link and Ok button at the
 * bottom. The inner SitoAction opens the project website when the link label is pressed, and Ok
 * disposes the dialog.
 */
package listeners;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utilities.BrowserLauncher;

//crea la finestra about
public class AboutAction implements ActionListener {

		
    /**
     * Dialog size in pixels, used both for setSize and for centring the dialog on the screen.
     */
    final int WIDTH = 320;
    final int HEIGHT = 300;
    @Override
    public void actionPerformed(ActionEvent event) {
        // Declared final so the Ok button's anonymous listener can dispose it.
        final JDialog jd = new JDialog();
       // Being modal, setVisible(true) at the end blocks this call until the dialog is closed.
       jd.setModal(true);
         jd.setTitle("About");
         Toolkit kit = Toolkit.getDefaultToolkit(); // Define kit.
    Dimension screenSize = kit.getScreenSize(); // Get screen size.
    int screenHeight = screenSize.height; // Height of the screen.
    int screenWidth = screenSize.width; // Width of the screen.
         jd.setIconImage(kit.getImage(this.getClass().getResource("/images/logo.png")));
       
         String os = System.getProperty( "os.name" );
         String osbit = System.getProperty("sun.arch.data.model");
         String version = System.getProperty("java.version");
         String user = System.getProperty("user.name");
        

       jd.setLayout(new BorderLayout());
       jd.setResizable(false);
       String edition="LINUX"; //se il s.o. non è nè mac nè windows è linux
        String osName1 = System.getProperty("os.name");
        // The prefix checks are case-sensitive: "Windows 10" gives WINDOWS and "Mac OS X" gives
        // MAC.
        if( osName1.startsWith("Windows") ){
            edition="WINDOWS";
        }else if( osName1.startsWith("Mac OS") ){
          edition="MAC";
        }

       
        String otherinfo="";
         String appendinfo="&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+edition+" Edition"+otherinfo;
       // Swing renders this label as HTML because the text starts with <html>, so the br, hr and
       // nbsp tags lay out the lines.
       JLabel lab = new JLabel("<html><h1><i>FeedTurtle 5.42&nbsp;&nbsp;&nbsp;&nbsp;</i></h1>"+appendinfo+"<hr>User: "+user+"<br>Running on "+os+"<br>Java version: "+version+" ("+osbit+" bit)"+"</html>");
       ImageIcon iconwin = new ImageIcon(getClass().getResource("/images/windows.png"));
       ImageIcon iconlinux = new ImageIcon(getClass().getResource("/images/linux.png"));
       ImageIcon iconmac = new ImageIcon(getClass().getResource("/images/mac.png"));
       // Uses the same three-way choice as the edition label, so any OS that is neither Windows
       // nor Mac gets the Linux icon.
       if(edition.equals("WINDOWS")) lab.setIcon(iconwin); else if(edition.equals("MAC")) lab.setIcon(iconmac); else lab.setIcon(iconlinux);
       
       JPanel labPanel = new JPanel();
       labPanel.add(lab);
       jd.add(labPanel,BorderLayout.NORTH);
        
      JLabel son = new JLabel("<html>Powered by DJ Native Swing "+ "1.02"+"<br>Look and feel provided by NimROD L&F<br>Special thanks to helperbee for support</html>");
      JLabel sito = new JLabel("<html><u><font color=\"blue\">Website</font></u></html>");
      
      JPanel sonPanel = new JPanel();
       sonPanel.add(son);
       
       
      
        jd.add(sonPanel,BorderLayout.CENTER);
      // The hand cursor marks the label as a link; SitoAction handles the press.
      sito.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      sito.addMouseListener(new SitoAction());
        JButton ok = new JButton("Ok");
        ok.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                jd.dispose();
                
            }
        });
       
        JPanel logoPanel = new JPanel();
        logoPanel.add(new JLabel( new ImageIcon(getClass().getResource("/images/logo.png"))));
        logoPanel.add(sito);
        logoPanel.add(ok);
        jd.add(logoPanel,BorderLayout.SOUTH);
        jd.setSize(WIDTH, HEIGHT);
        // Centres the dialog: on a 1920x1080 screen its top-left corner lands at (800, 390).
        jd.setLocation((screenWidth-WIDTH)/2,(screenHeight-HEIGHT)/2);
        jd.setVisible(true);
        

        
    }
  
    
    /**
     * Reacts on mousePressed, so the browser opens as soon as the button goes down rather than on
     * a full click.
     */
    private class SitoAction extends MouseAdapter {
    

        @Override
        public void mousePressed(MouseEvent e) {
            BrowserLauncher.openURL("http://app-site.example/");
        }
    }
    
    
    
}

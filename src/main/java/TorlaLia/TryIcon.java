/*
 * Hides the application's main window in the system tray and brings it back on request. run()
 * builds a tray icon whose popup menu and left double-click route to the shared frame, the serial
 * monitor, a download-rate balloon or program exit. Reopening the window or exiting calls
 * destroy() to take the icon out of the tray. trayIcon is set only by a successful run(), so
 * showMessage and destroy depend on run() having gone first.
 */
package TorlaLia;

import com.aelitis.azureus.core.AzureusCoreFactory;

import core.UI;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import series.SerialMonitor;
import series.autodownloader.AutomaticDownloader;
import series.torrent.AzureusDownloader;

/**
 * 
 * Class for icon tray management
 *
 */

public class TryIcon extends JDialog implements Runnable{
	private static final long serialVersionUID = -3443955477522037256L;

	Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/logo.png"));
	
	TrayIcon trayIcon;
	

	JFrame frame;
	public TryIcon(JFrame f){
		// The frame is shared with every listener: run() hides it once the icon is in the tray,
		// and the open paths show it again.
		frame=f;
	}

	
	/**
	 * Stops the Azureus core, when it is running, before System.exit so torrent work is shut down
	 * rather than cut off.
	 */
	ActionListener exitListener=new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			frame.setVisible(false);
			destroy();
			if(AzureusCoreFactory.isCoreRunning()){
	  			 AzureusCoreFactory.getSingleton().stop();
	  		 }
			System.exit(0);
		}
	};
	
	ActionListener openListener=new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			frame.setVisible(true);
			// With auto-download off, a dialog that AutomaticDownloader flagged for display is
			// shown once here; clearing display keeps it from popping up again.
			if(!UI.node.getBoolean("AutoDownload", false)&&AutomaticDownloader.display){
				AutomaticDownloader.jd.setVisible(true);
				AutomaticDownloader.display = false;
			}
			destroy();
		}
	};
	ActionListener statusListener=new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (AzureusCoreFactory.isCoreRunning()) {
				long rate = AzureusCoreFactory.getSingleton()
						.getGlobalManager().getStats().getDataReceiveRate();
				// The rate is in bytes per second; above 1024 it is shown in whole kB/s by integer
				// division, e.g. 2560 gives "2 kB/s", while exactly 1024 stays "1024 B/s".
				if (rate > 1024)
					showMessage("Downloads status", (rate / 1024) + " kB/s"
							+ " - " + AzureusDownloader.active
							+ " active downloads");
				else
					showMessage("Downloads  status", rate + " B/s - "
							+ AzureusDownloader.active + " active downloads");
			} else
				JOptionPane.showMessageDialog(null, "Azureus not started");
		}
	};
	ActionListener monitorListener=new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			frame.setVisible(true);
			SerialMonitor serialMonitor=new SerialMonitor();
			serialMonitor.loadTab(false, 0);
			destroy();
		}
	};
	
	@Override
	public void run() {
		try{
			if(SystemTray.isSupported()){

				SystemTray systemTray = SystemTray.getSystemTray();
				PopupMenu popup=new PopupMenu();
				MenuItem defaultItem2=new MenuItem("Exit program");
				defaultItem2.addActionListener(exitListener);
				MenuItem apri=new MenuItem("Open");
				apri.addActionListener(openListener);
				MenuItem monitor=new MenuItem("Open Serial Monitor");
				monitor.addActionListener(monitorListener);
				MenuItem status=new MenuItem("Check download status");
				status.addActionListener(statusListener);
				popup.add(apri);
				popup.add(monitor);
				popup.add(status);
				popup.add(defaultItem2);
				trayIcon = new TrayIcon(image, "FeedTurtle", popup);
				trayIcon.setImageAutoSize(true);
				trayIcon.addMouseListener(new SystemTrayMouseListener());
				systemTray.add(trayIcon);
				// Hiding comes after systemTray.add, so if adding throws AWTException the window
				// stays visible and only the error dialog appears.
				frame.setVisible(false);
			}
		} catch (AWTException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(),
					"error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void destroy(){
		if(SystemTray.isSupported()){
			SystemTray systemTray = SystemTray.getSystemTray();
			systemTray.remove(trayIcon);
		}
	}

	private class SystemTrayMouseListener extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e) {
			if(e.getButton()==MouseEvent.BUTTON1){
				// isVisible() checks this dialog, not the frame; only left double-clicks change
				// anything.
				if(isVisible()){
					if(e.getClickCount()==2){
						frame.setVisible(false);
					}
				}else if(e.getButton()==MouseEvent.BUTTON1&&e.getClickCount()==2){
					frame.setVisible(true);
					if(!UI.node.getBoolean("AutoDownload", false)&&AutomaticDownloader.display){
						AutomaticDownloader.jd.setVisible(true);
						AutomaticDownloader.display = false;
					}
					destroy();
				}
			}
		}
	}
	
	
	
	/**
	 * Uses trayIcon, which exists only after run() has added it to a supported tray.
	 */
	public void showMessage(String title, String text) {
		trayIcon.displayMessage(title, text, TrayIcon.MessageType.INFO);
	}
}

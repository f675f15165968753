/*
 * Shows HTML text in a modal, always-on-top dialog centred using UI.WIDTH and UI.HEIGHT, and opens
 * any clicked link with BrowserLauncher.
 */
package series.transcoder;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import utilities.BrowserLauncher;

public class InformationPanel extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Because the dialog is modal, the final setVisible(true) blocks, so the constructor returns
	 * only after the dialog is closed.
	 */
	public InformationPanel(String title, String text, int width, int heigth, Image icon) {
		JEditorPane jep = new JEditorPane("text/html", text);
		jep.setText(text);
		jep.setEditable(false);
		jep.setOpaque(false);
		jep.addHyperlinkListener(new HyperlinkListener() {
			
			@Override
			public void hyperlinkUpdate(HyperlinkEvent hle) {
				if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
			    	 BrowserLauncher.openURL(hle.getURL().toString());
				} 
				
			}
		});
		setTitle(title);
		// The pane is 20 pixels smaller than the dialog in each direction, e.g. a 400x300 dialog
		// holds a 380x280 pane.
		jep.setPreferredSize(new Dimension(width-20, heigth-20));
		JPanel p = new JPanel();
		p.add(jep);
		getContentPane().add(p, BorderLayout.CENTER);
		
		setSize(width, heigth);
		setLocation((UI.WIDTH-width)/2, (UI.HEIGHT-heigth)/2);
		setAlwaysOnTop(true);
		setModal(true);
		setIconImage(icon);
		setVisible(true);
		
	}
}

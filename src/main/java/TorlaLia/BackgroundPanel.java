/*
 * Transparent panel that paints an image centred behind its children and raised by an offset. The
 * image is taken from the path given to the constructor or setImage. If that path is empty, it
 * comes from the program folder plus the "BGIMage" preference, which is read again on every paint.
 */
package TorlaLia;

import core.UI;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BackgroundPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	final Toolkit kit=Toolkit.getDefaultToolkit();
	String image="";
	String imageurl="";
	/**
	 * Pixels the image is drawn above true centre; this is 15 unless the two-argument constructor
	 * sets it.
	 */
	int offset=15;
	
	public BackgroundPanel(String imagu)
	{
		image=UI.programFolder+UI.node.get("BGIMage", "");
		imageurl=imagu;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setOpaque(false);
	}
	
	public BackgroundPanel(String imagu,int off)
	{
		image=UI.programFolder+UI.node.get("BGIMage", "");
		imageurl=imagu;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setOpaque(false);
        offset=off;
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		if(!imageurl.equals(""))
			image=imageurl;
		else
			image=UI.programFolder+UI.node.get("BGIMage","");
		ImageIcon icon=new ImageIcon(kit.getImage(image));
        Graphics2D g2d = (Graphics2D)g;
        // Example: a panel 400 wide and an image 300 wide give x = 50. A height of 300, an image
        // 200 high and an offset of 15 give y = 50 - 15 = 35.
        int x = (getWidth() - icon.getIconWidth())/2;
        int y = (getHeight() - icon.getIconHeight())/2-offset;
        g2d.drawImage(icon.getImage(), x, y, null);
        super.paintComponent(g);
	}
	
	public void setImage(String imageurlo)
	{
		imageurl=imageurlo;
		// Flushes the image for the path used at the last paint, then refreshes the whole frame so
		// the next paint loads the new path.
		kit.getImage(image).flush();
		SwingUtilities.updateComponentTreeUI(UI.frame);
	}
}

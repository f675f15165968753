/*
 * Tabbed pane whose tabs each show a title, an icon and a small close button. It can also paint
 * the "BGIMage" preference image centred behind the tabs. The tab header is attached in insertTab,
 * which JTabbedPane's add and addTab methods call. The close button removes its tab unless the
 * pane is marked as loading.
 */
package TorlaLia;

import core.UI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import series.subtitles.SubtitleManager;

public class CloseableTabbedPane extends JTabbedPane 
{
	static final long serialVersionUID = 43250971215465050L;
	/**
	 * While true, close buttons do nothing, so tabs stay open during a load.
	 */
	boolean loading=false;
	/**
	 * Static, so it holds the image last loaded by any instance; it is rebuilt from the preference
	 * on each paint.
	 */
	public static ImageIcon bgImage=null;
	boolean background=false;
	
	@Override
	public void paintComponent(Graphics g)
	{
		// Only panes built with the boolean constructor set to true paint the image, and an empty
		// preference paints nothing extra.
		if(background)
		{
			String bgimage=UI.node.get("BGIMage", "");
	        String bgimage2=UI.programFolder+bgimage;

			if(!bgimage.equals(""))
			{
				bgImage=new ImageIcon(bgimage2);
				int x = (getWidth() - bgImage.getIconWidth())/2;
		        int y = (getHeight() - bgImage.getIconHeight())/2;
		        g.drawImage(bgImage.getImage(), x, y, null);
			}
		}
		super.paintComponent(g);
	}
	
	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public CloseableTabbedPane(boolean back) {
	    super();
	    background=back;
	}
	public CloseableTabbedPane(int tabPlacement) {
		super(tabPlacement);
	}

	public CloseableTabbedPane(int tabPlacement, int tabLayoutPolicy) {
		super(tabPlacement, tabLayoutPolicy);
	}

	@Override
	public void insertTab(String title, Icon icon, Component component, String tip, int index) 
	{
		super.insertTab(title, icon, component, tip, index);
		setTabComponentAt(index, new TabPanel(this, title, icon));
	}
	
	

	private class TabPanel extends JPanel {

		static final long serialVersionUID = 43250971215465050L;
		private JTabbedPane tabbedPane;

		public TabPanel(final JTabbedPane tp, String title, Icon icon) 
		{
			tabbedPane = tp;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			setOpaque(false);

			JLabel tabLabel = new JLabel(title);
			tabLabel.setIcon(icon);
			final JButton tabCloseButton = new JButton(new ImageIcon(this.getClass().getResource("/images/x.png")));
			tabCloseButton.setMargin(new Insets(0, 0, 0, 0));
			tabCloseButton.setPreferredSize(new Dimension(14, 14));

			add(tabLabel);
			add(Box.createHorizontalStrut(4));
			add(tabCloseButton);

			tabCloseButton.addActionListener(new ActionListener() 
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					// Finds the tab by its header component rather than a stored index, because
					// indexes shift as other tabs come and go; -1 means the tab is already gone.
					int index =  tabbedPane.indexOfTabComponent(TabPanel.this);
					try
					{
						int i=UI.tabbedPane.getTabCount();
						for(int y=0;y<i;y++)
						{
							// Stops SubtitleManager's player only if the tab tooltipped "Subtitle
							// Manager" in UI.tabbedPane sits at the index being closed. Any
							// exception here is ignored, so the close still goes ahead.
							if(UI.tabbedPane.getToolTipTextAt(y)!=null)
							{
								if(UI.tabbedPane.getToolTipTextAt(y).equals("Subtitle Manager"))
								{
									if(index==y)
									{
										SubtitleManager.player2.stop();
									}
								}
							}
						}
					}catch(Exception f)
					{
						
					}
					if (index != -1) 
					{
						if(!loading)
						{
							tabbedPane.removeTabAt(index);
							tabbedPane.validate();
						}
					}
				}
			});

			
			tabCloseButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					tabCloseButton.setSelected(true);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					tabCloseButton.setSelected(false);
				}
			});
		}
	}
}

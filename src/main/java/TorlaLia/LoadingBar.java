/*
 * Shows an always-on-top, non-resizable dialog with a centred text label, an indeterminate
 * progress bar and, when a FeedReader is given, a stop button that calls end() on it and hides the
 * dialog. The constructor builds and displays the dialog at once. The setters and the
 * invisible/visible methods do not touch the components directly: they queue the change on the
 * Swing event thread with EventQueue.invokeLater, so a worker thread can call them.
 */
package TorlaLia;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import rss.FeedReader;

public class LoadingBar {

	private JLabel jLabel1;
	private JProgressBar jProgressBar1;
	private JDialog frame;
	boolean Stop=false;
	FeedReader feed;
	public LoadingBar(FeedReader f,String title,int width,int height) {
		feed=f;
		jProgressBar1 = new JProgressBar();
		jProgressBar1.setIndeterminate(true);
		// The bar is 50 pixels narrower than the dialog and a fifth of its height. For example,
		// 400x150 gives 350x30. Setting the minimum, maximum and preferred sizes alike keeps
		// BoxLayout from stretching it.
		jProgressBar1.setPreferredSize(new Dimension(width-50,height/5));
		jProgressBar1.setMaximumSize(new Dimension(width-50,height/5));
		jProgressBar1.setMinimumSize(new Dimension(width-50,height/5));

		jLabel1 = new JLabel("",JLabel.CENTER);
		jLabel1.setPreferredSize(new Dimension(width,height/5));
		jLabel1.setMaximumSize(new Dimension(width,height/5));
		jLabel1.setMinimumSize(new Dimension(width,height/5));

		frame=new JDialog();
		frame.setAlwaysOnTop(true);
		frame.setResizable(false);
		frame.setTitle(title);
		// The window's close button does nothing. Only the stop button or invisible() hide the
		// dialog.
		frame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		Toolkit k=Toolkit.getDefaultToolkit();
		frame.setIconImage(k.getImage(getClass().getResource("/images/logo.png")));
		JButton end=new JButton(new ImageIcon(getClass().getResource("/images/stop.png")));
		end.setBorderPainted(false);
		end.setContentAreaFilled(false);
		end.setPreferredSize(new Dimension(34, 34));
		end.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				feed.end();
				frame.setVisible(false);
			}
		});
		
		Dimension screenSize = k.getScreenSize();
		int screenHeight = screenSize.height;
		int screenWidth = screenSize.width;

		// Add a few components to contentPane

		JPanel listPane = new JPanel();
		listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
		listPane.setPreferredSize(new Dimension(width,height));
		JPanel lp=new JPanel();
		lp.add(jLabel1);
		listPane.add(lp);
		listPane.add(jProgressBar1);
		JPanel r=new JPanel();
		// Without a feed the stop button is left out, because its listener calls feed.end().
		if(feed!=null)
			r.add(end);
		listPane.add(r);
		frame.add(listPane);
		frame.pack();

		// Centres using the requested width and height, not the packed size. For example, on a
		// 1920x1080 screen a 400x150 dialog goes to (760, 465).
		frame.setLocation((screenWidth - width) / 2,
				(screenHeight - height) / 2);
		//Display the window.
		frame.setVisible(true);
	}

	/**
	 * The text changes later on the event thread, not before this method returns.
	 */
	public void setText(final String testo)
	{
		Runnable edtTask = new Runnable() {
			public void run()
			{
				jLabel1.setText(testo);
			}
		};
		EventQueue.invokeLater(edtTask);
	}

	public void setValue(final int n)
	{
		Runnable edtTask = new Runnable() {
			public void run()
			{
				jProgressBar1.setValue(n);
			}
		};
		EventQueue.invokeLater(edtTask);
	}

	public void setMaximum(final int n)
	{
		Runnable edtTask = new Runnable() {
			public void run()
			{
				jProgressBar1.setMaximum(n);
			}
		};
		EventQueue.invokeLater(edtTask);
	}

	/**
	 * Disposes after hiding. visible() packs again before showing, which lets a disposed dialog be
	 * shown again.
	 */
	public void invisible()
	{
		Runnable edtTask = new Runnable() {
			public void run()
			{
				frame.setVisible(false);
				frame.dispose();
			}
		};
		EventQueue.invokeLater(edtTask);
	}

	public void visible()
	{
		Runnable edtTask = new Runnable() {
			public void run()
			{
				frame.pack();
				frame.setVisible(true);
			}
		};
		EventQueue.invokeLater(edtTask);
	}
}

package rss;

import TorlaLia.ModWebBrowser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Browser for a feed tab: the feed browser's buttons plus one that lists the errors met while
 * reading the feed. It stays disabled until the view enables it.
 */
public class FeedBrowser extends ModWebBrowser {
	static final long serialVersionUID = 4325097121265051L;
	JButton errors;
	ArrayList<String> errori = new ArrayList<String>();

	public void setErrori(ArrayList<String> errori) {
		this.errori = errori;
	}

	public FeedBrowser(int opt) {
		super(opt);
		errors = new JButton(new ImageIcon(getClass().getResource("/images/info.png")));
		errors.setToolTipText("Show reading errors");
		errors.setMaximumSize(new Dimension(22, 22));
		errors.setPreferredSize(new Dimension(22, 22));
		errors.setMinimumSize(new Dimension(22, 22));
		errors.setEnabled(false);
		errors.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StringBuilder sb = new StringBuilder();
				for (String s : errori) {
					sb.append(s).append("\n");
				}
				JOptionPane.showMessageDialog(null, sb.toString(), "Reading errors", JOptionPane.WARNING_MESSAGE);
			}
		});
		buttonBar2.add(errors);
	}
}

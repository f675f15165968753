/*
 * A hand-cursor label with a question-mark icon that shows the given message in an information
 * dialog when clicked.
 */
package series.objects;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class InformationLabel extends JLabel {

private static final long	serialVersionUID	= 1L;
	
	public InformationLabel(final String message) {
		setIcon(new ImageIcon(getClass().getResource("/TV/qm.png")));	
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent ev) {
				// With a null parent, JOptionPane places the dialog on its default frame instead
				// of over this label's window.
				JOptionPane.showMessageDialog(null, message, "info", JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
	

}

/*
 * Table cell renderer that shows a cell's integer value as a 0–100 progress bar labelled with the
 * cell text plus a percent sign.
 */
package series.objects;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class JProgressBarCheckRenderer extends JProgressBar implements TableCellRenderer {

	private static final long serialVersionUID = 7L;
	

	public JProgressBarCheckRenderer() {
		super(JProgressBar.HORIZONTAL,0,100);
		setValue(0);
		setString("0%");
		setStringPainted(true);
		setForeground(new Color(51, 102, 255));
		setBackground((new Color(0.0f, 0.0f, 0.0f, 0.50f)));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Row -1 is the header case; the bar is returned unchanged.
		if (row == -1) {
			return this;
		}
		String sValue = value.toString();
		int p = 0;
		try {
			// Text that is not an integer leaves p at 0 but still labels the bar; for example,
			// "12.5" shows an empty bar marked "12.5%". "150" fills the bar, because the bar's
			// range clamps the value at 100, and shows "150%".
			p = Integer.parseInt(sValue);
		} catch (NumberFormatException e) {
		}
		this.setValue(p);
		this.setString(sValue + "%");
		return this;
	}
}

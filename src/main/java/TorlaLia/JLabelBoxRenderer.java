/*
 * Table renderer that returns a JLabel cell value as the cell component itself. Any other value is
 * drawn centred in white on the table's background, with the menu background and black text when
 * selected.
 */
package TorlaLia;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class JLabelBoxRenderer extends DefaultTableCellRenderer {

	static final long serialVersionUID = -8095524013682548861L;
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row,
			int column) {
		setHorizontalAlignment(SwingConstants.CENTER);
		if(value instanceof JLabel)
		{
			JLabel l = (JLabel) value;
			return l;
		}
		
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Cells that are not editable are drawn disabled.
		setEnabled(table.isCellEditable(row, column));
		
		setForeground(Color.WHITE);
		
		if(isSelected)
		{
			setBackground(NimRODLookAndFeel.getMenuBackground());
			setForeground(NimRODLookAndFeel.getBlack());
		}
		else
		{
			setBackground(table.getBackground());
		}
		return this;
	}

}

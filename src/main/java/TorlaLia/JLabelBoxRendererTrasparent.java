/*
 * Renders JLabel values and plain cells on a half-transparent black background with white text.
 * Selected plain cells get the menu background and black text.
 */
package TorlaLia;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class JLabelBoxRendererTrasparent extends DefaultTableCellRenderer {

	static final long serialVersionUID = -8095524013682548861L;
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row,
			int column) {
		setHorizontalAlignment(SwingConstants.CENTER);
		if(value instanceof JLabel)
		{
			JLabel l = (JLabel) value;
			// The label's own background is overwritten and made opaque, so the half-transparent
			// black shows under it; selection does not change a label's colours.
			l.setBackground(new Color(0.0f, 0.0f, 0.0f,0.5f));
			l.setOpaque(true);
			return l;
		}
		
		
		setEnabled(table.isCellEditable(row, column));
		
		setBackground(new Color(0.0f, 0.0f, 0.0f,0.5f));
		setForeground(Color.WHITE);
		
		if(isSelected)
		{
			setBackground(NimRODLookAndFeel.getMenuBackground());
			setForeground(NimRODLookAndFeel.getBlack());
		}
		return this;
	}

}

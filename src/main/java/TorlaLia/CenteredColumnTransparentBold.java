/*
 * Table renderer that centres text in a bold version of the look-and-feel's sub-text font, drawn
 * white on a half-transparent black background.
 */
package TorlaLia;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CenteredColumnTransparentBold extends DefaultTableCellRenderer
{
	static final long serialVersionUID = 43250971215465050L;
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setHorizontalAlignment(SwingConstants.CENTER);
		Font f = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.BOLD, NimRODLookAndFeel.getSubTextFont().getSize());
		setFont(f);
		// Alpha 0.5 lets whatever lies behind the table show through. A selected row instead gets
		// the menu background and black text.
		setBackground(new Color(0.0f, 0.0f, 0.0f,0.5f));
		setForeground(Color.WHITE);
		if(isSelected)
		{
			cell.setBackground(NimRODLookAndFeel.getMenuBackground());
			setForeground(NimRODLookAndFeel.getBlack());
		}
		return cell;
	}

}

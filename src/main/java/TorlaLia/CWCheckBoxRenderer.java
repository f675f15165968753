/*
 * Renders Boolean table cells as a centred check box, using NimROD colours for selected and
 * unselected rows. The box is greyed out when the cell is not editable.
 */
package TorlaLia;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class CWCheckBoxRenderer extends JCheckBox implements TableCellRenderer
{
    private static final long serialVersionUID = 3L;
    
    public CWCheckBoxRenderer()
    {
    	setOpaque(true);
        setHorizontalAlignment(SwingConstants.CENTER);
    }
    
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The cell value must be a Boolean: any other type fails the cast, and null fails on
		// unboxing.
		setSelected(((Boolean)value).booleanValue()); 
		table.validate();
		setEnabled(table.isCellEditable(row, column));

		if(isSelected)
		{
			setBackground(NimRODLookAndFeel.getPrimaryControl());
			setForeground(NimRODLookAndFeel.getBlack());
		}
		else
		{
			setBackground(NimRODLookAndFeel.getWindowBackground());
			setForeground(NimRODLookAndFeel.getBlack());
		}
		return  this;
	}
}

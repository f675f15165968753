/*
 * Table renderer that centres text in 11-point Arial. Text is bold by default, and plain for any
 * row index that has been rendered selected at least once.
 */
package TorlaLia;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRenderer extends DefaultTableCellRenderer
{
	/**
	 * Row indices recorded on each selected render. Entries are never removed, so a row stays
	 * plain after deselection, and every repaint of a selected cell adds a duplicate.
	 */
	ArrayList<Integer> selected=new ArrayList<Integer>();
	static final long serialVersionUID = 43250971215465050L;
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		if(isSelected)
		{
			selected.add(row);
		}
		
		Font f1=new Font("Arial",Font.PLAIN,11);
		Font f2=new Font("Arial",Font.BOLD,11);
		cell.setFont(f2);
		for (Integer integer : selected)
		{
			int i=integer;
			if(row==i)
			{
				cell.setFont(f1);
				break;
			}
		}
		setHorizontalAlignment(SwingConstants.CENTER);
		return cell;
	}
}

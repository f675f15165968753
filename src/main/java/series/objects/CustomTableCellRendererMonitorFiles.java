/*
 * Highlights a row when columns 1 and 2 are both non-empty and CodeFinder.getCode gives equal
 * results for them. Other rows get white text on a dark see-through background. Column 0 is bold.
 */
package series.objects;

import net.sf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import series.utilities.CodeFinder;

public class CustomTableCellRendererMonitorFiles extends DefaultTableCellRenderer{

	static final long serialVersionUID = 43250971215465050L;
	
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		Font      f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.PLAIN,11);
		Font      f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.BOLD,11);

		cell.setForeground(Color.WHITE);
		
		if (column==0)cell.setFont(f2);
		else cell.setFont(f1);
		
		
		
		String v1=""; 
		// A null in column 1 counts as empty, while column 2 must be non-null.
		if (table.getValueAt(row, 1)!=null)v1=table.getValueAt(row, 1).toString();
		String v2=table.getValueAt(row, 2).toString();

	
		
		// An empty value on either side skips the code lookup and leaves the row dark.
		if (v1.equals("") || v2.equals("")){
		    
			if (!isSelected) cell.setBackground(new Color(0.0f,0.0f,0.0f,0.6f));
			else cell.setBackground(new Color(0.0f,0.0f,0.0f,0.1f));
			
			
		}else {
			
			String codec1=CodeFinder.getCode(v1);
			String codec2=CodeFinder.getCode(v2);
			
			// equals is called on the code of column 1, so getCode must not return null for it.
			if (codec1.equals(codec2)) {
				
				if (!isSelected){
				
					cell.setBackground(NimRODLookAndFeel.getPrimaryControl());
					// Black replaces the white set above so the text stays readable on the lighter
					// highlight.
					cell.setForeground(NimRODLookAndFeel.getBlack());
				}
				else{ 
					
					cell.setBackground(NimRODLookAndFeel.getPrimaryControl().brighter());
					cell.setForeground(NimRODLookAndFeel.getBlack());
				}
				
			
			}else{
				
				// Rows with differing codes look the same as rows with an empty value.
				if (!isSelected)cell.setBackground(new Color(0.0f,0.0f,0.0f,0.6f));
				else cell.setBackground(new Color(0.0f,0.0f,0.0f,0.1f));
				
			}
				
		}
		
		
		this.setHorizontalAlignment(SwingConstants.CENTER);
		
		return cell;
	}

}

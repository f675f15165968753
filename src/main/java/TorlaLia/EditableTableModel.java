/*
 * Table model in which the constructor argument, compared against the column index, picks the only
 * editable column; -1 makes every cell editable.
 */
package TorlaLia;

import javax.swing.table.DefaultTableModel;

public class EditableTableModel extends DefaultTableModel 
{

	static final long serialVersionUID = 47750971215465050L;
	int row=0;
	public EditableTableModel(int r)
	{
		row=r;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{
		if(row==-1)
			return true;
		if(columnIndex==row)
			return true;
		return false;
	}
}

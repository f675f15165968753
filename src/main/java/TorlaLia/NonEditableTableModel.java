/*
 * A table model that refuses edits to every cell, while keeping DefaultTableModel's row storage.
 */
package TorlaLia;

import javax.swing.table.DefaultTableModel;

public class NonEditableTableModel extends DefaultTableModel
{
	static final long serialVersionUID = 47750971215465050L;

		public boolean isCellEditable(int r, int c) {
		return false;
	}
}

package rss;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Sorts the news table by the column whose header is clicked. The first click installs the
 * sorter; later clicks are handled by the header itself, which toggles the order.
 */
public class ColumnListener extends MouseAdapter {
	JTable table;

	public ColumnListener(JTable table) {
		this.table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int col = table.columnAtPoint(e.getPoint());
		if (col >= 0 && table.getRowSorter() == null) {
			TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
			table.setRowSorter(sorter);
			sorter.toggleSortOrder(table.convertColumnIndexToModel(col));
		}
	}
}

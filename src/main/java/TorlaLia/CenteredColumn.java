/*
 * Table cell renderer that draws every cell's content horizontally centered, using the default
 * renderer otherwise.
 */
package TorlaLia;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CenteredColumn extends DefaultTableCellRenderer
{
	static final long serialVersionUID = 43250971215465050L;

	public CenteredColumn()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
	}
}

// Stand-in for the platform's emds.util.swing.TableScrollPane: a scroll pane of a table that shows
// at most the given number of rows.
package emds.util.swing;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TableScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	public TableScrollPane(JTable table, int visibleRows) {
		super(table);
		int rows = Math.min(visibleRows, Math.max(table.getRowCount(), 1));
		setPreferredSize(new Dimension(table.getPreferredSize().width + 20,
				rows * table.getRowHeight() + table.getTableHeader().getPreferredSize().height + 4));
	}
}

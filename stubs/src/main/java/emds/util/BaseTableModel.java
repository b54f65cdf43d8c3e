// Stand-in for the platform's emds.util.BaseTableModel: a table model whose columns are declared by
// name and class; an edited cell is handed to changeRowValue.
package emds.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class BaseTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<String> columnNames = new ArrayList<String>();
	private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

	protected void addColumnDefinition(String name, Class<?> columnClass) {
		columnNames.add(name);
		columnClasses.add(columnClass);
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columnClasses.get(column);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		changeRowValue(rowIndex, columnIndex, value);
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	protected void fireCompleteChanged() {
		fireTableDataChanged();
	}

	protected void fireRowCreated(int row) {
		fireTableRowsInserted(row, row);
	}

	protected void fireRowDeleted(int row) {
		fireTableRowsDeleted(row, row);
	}

	/** Takes an edited cell's value. */
	protected void changeRowValue(int rowIndex, int columnIndex, Object value) {
	}
}

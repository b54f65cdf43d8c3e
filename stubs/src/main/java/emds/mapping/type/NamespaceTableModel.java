// Stand-in for the platform's emds.mapping.type.NamespaceTableModel: the prefixes and namespace URIs
// of a namespace context as table rows.
package emds.mapping.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class NamespaceTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<String[]> rows = new ArrayList<String[]>();
	private boolean uriEditable;

	public void setUriEditable(boolean uriEditable) {
		this.uriEditable = uriEditable;
	}

	public void setNamespaces(BasicNamespaceContext namespaces) {
		rows.clear();
		if (namespaces != null) {
			for (Map.Entry<String, String> e : namespaces.getNamespaces().entrySet())
				rows.add(new String[] { e.getKey(), e.getValue() });
		}
		fireTableDataChanged();
	}

	/** The rows with a prefix as a namespace context. */
	public BasicNamespaceContext getNamespaces() {
		BasicNamespaceContext result = new BasicNamespaceContext();
		for (String[] row : rows) {
			if (row[0] != null && !row[0].trim().isEmpty())
				result.put(row[0].trim(), row[1] != null ? row[1].trim() : "");
		}
		return result;
	}

	public void addRow() {
		rows.add(new String[] { "", "" });
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void removeRow(int row) {
		rows.remove(row);
		fireTableRowsDeleted(row, row);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "Prefix" : "Namespace";
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 0 || uriEditable;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		rows.get(row)[column] = (String) value;
	}
}

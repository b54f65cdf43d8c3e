/*
 * Serves as a two-column table model with a Boolean "Key" checkbox and a column name. Rows come
 * from the data list, and each checkbox shows whether its row's column is in the selection set.
 * init stores both references, so ticking a box changes the caller's set directly. There are no
 * rows before init.
 */
package emds.epi.impl.adapter.database.inbound;

import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.util.BaseTableModel;

import java.util.List;
import java.util.Set;

public class ColumnTableModell extends BaseTableModel {

    private List<ColumnDefinition> data;
    private Set<ColumnDefinition> selection = null;

    public ColumnTableModell() {
        addColumnDefinition("Key", Boolean.class);
        addColumnDefinition("Column", String.class);
    }

    public void init(List<ColumnDefinition> data, Set<ColumnDefinition> selection) {
        this.data = data;
        this.selection = selection;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the Key checkbox can be edited; column names are read-only.
        return (columnIndex == 0);
    }

    /**
     * The value must be a Boolean. True adds the row's column to the shared selection set, and
     * false removes it.
     */
    public void changeRowValue(int rowIndex, int columnIndex, Object value) {
        Boolean boolVal = (Boolean) value;
        if(boolVal) {
            selection.add(data.get(rowIndex));
        } else {
            selection.remove(data.get(rowIndex));
        }
    }

    @Override
    public int getRowCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if(columnIndex == 0) {
            return selection.contains(data.get(rowIndex));
        }
        return data.get(rowIndex).getColumnName();
    }

    public Set<ColumnDefinition> getSelection() {
        return selection;
    }

}

/*
 * Presents a query's attributes as a four-column table (name, column, type, return flag) in which
 * only the return flag can be edited. The constructor fills the model with copies of the query's
 * definitions, so edits change the copies, and a caller reads them back through getAttributes. The
 * return flag is the negation of each definition's internal flag, both when it is shown and when
 * it is written back.
 */
package emds.epi.impl.adapter.database.boreader;

import emds.util.BaseTableModel;

import java.util.ArrayList;
import java.util.List;

public class AttributesTableModel extends BaseTableModel {

    private List<AttributeDefinition> attributes;

    public AttributesTableModel(BoQuery query) {
        // Copies are used, so the query's own definitions stay unchanged until a caller applies
        // the edited list.
        attributes = new ArrayList<AttributeDefinition>(query.getAttributes().size());
        for (AttributeDefinition column : query.getAttributes()) {
            AttributeDefinition newColumn = new AttributeDefinition(column);
            attributes.add(newColumn);
        }
        addColumnDefinition("Attribute name", String.class);
        addColumnDefinition("Column name", String.class);
        addColumnDefinition("Type", String.class);
        addColumnDefinition("Return value?", Boolean.class);
    }

    public List<AttributeDefinition> getAttributes() {
        return attributes;
    }

    @Override
    public int getRowCount() {
        return attributes.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        AttributeDefinition attr = attributes.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return attr.getAttributeName();
            case 1:
                return attr.getColumnName();
            case 2:
                return getType(attr);
            case 3:
                // True means the attribute is returned, that is, it is not internal.
                return !attr.isInternal();
        }
        // Any column index outside 0 to 3 yields null.
        return null;
    }

    private String getType(AttributeDefinition attr) {
        return attr.getColumnType().getTypename();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the "Return value?" column is editable, which matches the single case that
        // changeRowValue handles.
        return columnIndex == 3;
    }

    protected void changeRowValue(int rowIndex, int columnIndex, Object aValue) {
        AttributeDefinition attr = attributes.get(rowIndex);
        if (columnIndex == 3) {
            Boolean isReturn = (Boolean) aValue;
            // A ticked "Return value?" stores internal as false, and an unticked one stores it as
            // true.
            attr.setIsInternal(!isReturn);
        }
    }
}

package emds.epi.impl.adapter.database.boadapter;

import emds.mapping.expr.PathExpression;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.ElementKey;
import emds.mapping.type.XMLElementDef;
import emds.util.BaseTableModel;

import java.util.List;

/**
 * This class is the model to display a list of key elements.
 */
public class KeyTableModel extends BaseTableModel {
    /**
     * The list of key elements.
     */
    private final List<PathExpression> fields;

    /**
     * Constructor which does initialization.
     * 
     * @param key
     *            the key
     */
    public KeyTableModel(ElementKey key) {
        // The order of these columns has to match the column indices used in getValueAt.
        this.addColumnDefinition("Attribute", String.class);
        this.addColumnDefinition("Column", String.class);
        this.addColumnDefinition("Type", String.class);

        this.fields = key.getFields();
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        return this.fields.size();
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        PathExpression pathExpr = this.fields.get(rowIndex);
        switch (columnIndex) {
            case 1:
                return getColumnName(pathExpr);
            case 2:
                return getColumnType(pathExpr);
            default:
                // Column 0, and any other index, shows the path expression text.
                return pathExpr.toString();
        }
    }

    /**
     * Gets the display column type column of some key element. If the path expression
     * references an attribute of a business object with orchestra mapping extension info
     * element 'dbtypename' then return the value of this attribute. Otherwise return the
     * data type of the referenced value.
     * 
     * @param expr
     *            the path
     * @return the column type
     */
    private static String getColumnType(PathExpression expr) {
        // The dbtypename hint overrides the value type only for XML element definitions.
        AttributeDef attrDef = expr.getAttributeDef();
        if (attrDef instanceof XMLElementDef) {
            XMLElementDef columnDef = (XMLElementDef) attrDef;
            String dbTypeName = columnDef.lookupOrchestraAppInfo("dbtypename");
            if (dbTypeName != null) {
                return dbTypeName;
            }
        }
        // A non-XML attribute definition, or an XML element without the hint, falls back to the
        // type name of the value.
        return attrDef.getValueType().getTypename();
    }

    /**
     * Gets the display name of some key element. If the path expression references an
     * attribute of a business object with orchestra mapping extension info element
     * 'columnname' then return the value of this attribute. Otherwise return the
     * expression in textual representation.
     * 
     * @param expr
     *            the path
     * @return the column name
     */
    private static String getColumnName(PathExpression expr) {
        AttributeDef attrDef = expr.getAttributeDef();
        if (attrDef instanceof XMLElementDef) {
            XMLElementDef columnDef = (XMLElementDef) attrDef;
            String columnName = columnDef.lookupOrchestraAppInfo("columnname");
            if (columnName != null) {
                return columnName;
            }
        }
        // When there is no columnname hint, the displayed name is the path text, the same as in
        // the Attribute column.
        return expr.toString();
    }
}

/*
 * Describes one attribute of a query result: its name, an optional column, the column's simple
 * type, the database type name and an internal flag. Only the internal flag can change after
 * construction. Equality and hash code rest only on the attribute name, so two definitions that
 * differ in column or type still compare equal.
 */
package emds.epi.impl.adapter.database.boreader;

import emds.util.type.SimpleType;

public final class AttributeDefinition {

    private final String attributeName;

    private final String columnName;

    private final SimpleType columnType;

    private final String dbTypeName;

    /**
     * AttributesTableModel shows this flag negated, as the "Return value?" column.
     */
    private boolean internal;

    public AttributeDefinition(String attributeName, String columnName, SimpleType columnType, String dbTypeName, boolean internal) {
        this.attributeName = attributeName;
        this.columnName = columnName;
        this.columnType = columnType;
        this.dbTypeName = dbTypeName;
        this.internal = internal;
    }

    /**
     * Copies every field, giving an independent object whose internal flag can be edited without
     * affecting the source.
     */
    public AttributeDefinition(AttributeDefinition other) {
        this.attributeName = other.attributeName;
        this.columnName = other.columnName;
        this.columnType = other.columnType;
        this.dbTypeName = other.dbTypeName;
        this.internal = other.internal;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setIsInternal(boolean val) {
        internal = val;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * A definition built with a null column name is not backed by a column.
     */
    public boolean isColumn() {
        return columnName != null;
    }

    public String getColumnName() {
        return columnName;
    }

    public SimpleType getColumnType() {
        return columnType;
    }

    public String getDBTypeName() {
        return dbTypeName;
    }

    @Override
    public String toString() {
        return attributeName;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AttributeDefinition)) {
            return false;
        }
        AttributeDefinition comp = (AttributeDefinition) obj;
        if (comp.attributeName.equals(this.attributeName)) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return attributeName.hashCode();
    }
}

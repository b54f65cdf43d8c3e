package emds.epi.impl.adapter.database.bo;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Converts an attribute value into the value written to a column. The XSD app-info
 * <code>typeconversion</code> names a converter by its simple class name.
 */
public interface TypeConverter {

    /**
     * @return the java.sql.Types code of the column
     */
    int getSQLType();

    /**
     * @param value the attribute value, may be null
     * @return the column value, null for null
     */
    Object convert(Object value) throws EpiBaseException;
}

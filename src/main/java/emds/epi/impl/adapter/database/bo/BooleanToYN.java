/*
 * Turns a value into Y or N for a VARCHAR column: a Boolean as it is, anything else by parsing its
 * text (so only "true" in any case gives Y), and null stays null.
 */
package emds.epi.impl.adapter.database.bo;

import java.sql.Types;

/**
 * Writes a boolean as "Y" or "N".
 */
public class BooleanToYN implements TypeConverter {

    @Override
    public int getSQLType() {
        return Types.VARCHAR;
    }

    @Override
    public String convert(Object value) {
        if (value == null) {
            return null;
        }
        boolean flag = (value instanceof Boolean) ? (Boolean) value : Boolean.parseBoolean(value.toString());
        return flag ? "Y" : "N";
    }
}

/*
 * Holds a constant parsed from source: a number, a single-quoted string, or one of null, true and
 * false in lower or upper case. evaluate returns it unchanged every time. writeTo puts single
 * quotes around strings and appends other values in their string form.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;

import java.sql.SQLException;

/** A literal.<br>
 * At run time always a fixed attribute value.
 *
 */
public class LiteralExpression extends AbstractExpression {
    private Object value;

    public LiteralExpression(Object value) {
        this.value = value;
    }

    @Override
    public boolean hasStringType() {
        return value instanceof String;
    }

    @Override
    public boolean hasNumericType() {
        return value instanceof Number;
    }

    @Override
    public Object evaluate(BoQueryContext context) throws SQLException, EpiBaseException {
        return value;
    }

    @Override
    public void writeTo(StringBuilder builder) {
        if (value instanceof String) {
            builder.append('\'');
            builder.append(value);
            builder.append('\'');
        } else {
            builder.append(value);
        }
    }

    public static LiteralExpression parse(Parser source) throws SyntaxException {
        // A number is tried first, then a single-quoted string, then a keyword.
        Object value = source.readNumber();
        if (value == null) {
            // A literal in double quotes is reported as an error with a hint to use single quotes.
            if (source.at('"'))
                source.syntaxError("Enclose String literals in single quotes");
            value = source.readString('\'', "bad string literal");
        }
        if (value==null) {
            String key = source.readKeyword("null", "true", "false", "NULL", "TRUE", "FALSE");
            // Null means there is no literal at this point.
            if (key==null)
                return null;
            // "null" and "NULL" leave value null, so the literal evaluates to null and writeTo
            // appends the text "null".
            key = key.toUpperCase();
            if (key.equals("TRUE"))
                value = Boolean.TRUE;
            else if (key.equals("FALSE"))
                value = Boolean.FALSE;
        }

        return new LiteralExpression(value);
    }
}

/*
 * Holds a constant of the trigger language: a String, a Number, Boolean.TRUE or FALSE, or null for
 * NULL. parse tries a number, then a single-quoted string, then a keyword. writeTo prints the
 * value back in source form.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;

import java.sql.SQLException;

/**
 * TriggerScript expression that represets a literal value;
 * String, a number, TRUE, FALSE or NULL
 */
public class LiteralExpression
    extends AbstractExpression
{
    private Object value;

    public LiteralExpression(Object value)
    {
        this.value= value;
    }

    /**
     * Boolean and null literals count as neither string nor numeric.
     */
    public boolean hasStringType()
    {
        return (value instanceof String);
    }

    public boolean hasNumericType()
    {
        return (value instanceof Number);
    }

    public Object evaluate(BoMappingContext context)
        throws SQLException, EpiBaseException
    {
        return value;
    }

    /**
     * Strings are written between single quotes, as parse expects; numbers and booleans use
     * toString, e.g. true.
     */
    public void writeTo(StringBuilder builder)
    {
        if (value == null)
            builder.append("NULL");
        else if (value instanceof String)
        {
            builder.append('\'');
            builder.append(value);
            builder.append('\'');
        }
        else
            builder.append(value);
    }

    public static LiteralExpression parse(TriggerParser source)
        throws SyntaxException
    {
        Object value= source.readNumber();
        if (value == null)
        {
            // Double quotes are rejected with a hint instead of falling through to the keyword
            // check.
            if (source.at('"'))
                source.syntaxError("Enclose String literals in single quotes");
            value= source.readString('\'', "bad string literal");
        }
        if (value == null)
        {
            // Only all-lower and all-upper spellings are listed, so e.g. "True" is not read as a
            // literal.
            String key= source.readKeyword(new String[] {"null", "true", "false",
                                                         "NULL", "TRUE", "FALSE"});
            if (key == null)
                return null;
            key= key.toUpperCase(); // Accept lower case
            if (key.equals("TRUE"))
                value= Boolean.TRUE;
            else if (key.equals("FALSE"))
                value= Boolean.FALSE;
        }
        // For null or NULL the value stays null, and the literal evaluates to null.
        return new LiteralExpression(value);
    }
}

/*
 * Represents a call to a registered built-in function inside a trigger expression. parse
 * recognises a name followed by '(', looks up the function by that name and collects the
 * comma-separated argument expressions. evaluate computes each argument in order and passes the
 * values to the function's evaluate.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.util.type.SimpleTypes;

import java.sql.SQLException;

public class FunctionCall
    extends AbstractFunctionCall
{
    private Function function;
    
    private FunctionCall(Function function)
    {
        this.function= function;
    }
    
    public Function getFunction()
    {
        return function;
    }

    /**
     * Compares by identity, so only the exact STRING type object counts as a string result.
     */
    public boolean hasStringType()
    {
        return (function.getResultType() == SimpleTypes.STRING);
    }

    public boolean hasNumericType()
    {
        return function.getResultType().isSubtype(SimpleTypes.DECIMAL);
    }

    /**
     * Arguments are evaluated left to right before the call, so every argument expression runs
     * even if the function never reads its value.
     */
    public Object evaluate(BoMappingContext context)
        throws SQLException, EpiBaseException
    {
        int argc= argExprs.size();
        Object[] values= new Object[argc];
        int pos= 0;
        for (Expression arg : argExprs)
        {
            Object value= arg.evaluate(context);
            values[pos++]= value;
        }
        return function.evaluate(context, argc, values);
    }

    public void writeTo(StringBuilder builder)
    {
        builder.append(function.getName());
        builder.append('(');
        int pos= 0;
        for (Expression argument : argExprs)
        {
            if (pos++ > 0)
                builder.append(", ");
            argument.writeTo(builder);
        }
        builder.append(')');
    }

    public static FunctionCall parse(TriggerParser source)
        throws SyntaxException
    {
        source.skipSpace();
        if (!source.atName())
            return null;
        // Looks ahead on a copy, so a name not followed by '(' is left unread and the null result
        // lets other parsers handle it.
        TriggerParser copy= (TriggerParser)source.copy();
        String name= copy.readName();
        if (!copy.at('('))
            return null;
        Function function= Functions.lookup(name);
        if (function == null)
            source.syntaxError("Unknown function "+name);

        // We have a function; delegate the work to it.
        source.copyFrom(copy);
        source.readCharToken(); // skip open parenthesis
        FunctionCall result= new FunctionCall(function);
        if (source.readKey(")"))
            return result; // Empty argument list

        // Reads expressions separated by ',', e.g. substring(s, 1) gives two arguments; how many a
        // function needs is checked only when it reads them.
        for ( ; ; )
        {
            Expression arg= source.expectExpression(")");
            result.add(arg);
            if (!source.at(','))
                break;
            source.readCharToken();
        }
        source.expect(')', "call to function "+name+" must be closed");
        return result;
    }
}

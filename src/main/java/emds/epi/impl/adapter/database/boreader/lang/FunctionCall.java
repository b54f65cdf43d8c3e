/*
 * Represents a call name(arg, ...) to a registered Function. parse recognises the call, looks up
 * the function and collects the argument expressions. evaluate computes the arguments left to
 * right and hands the values array and its length to the function. Whether the call counts as
 * string or numeric depends only on the function's declared result type.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.util.SourcePos;
import emds.util.type.SimpleTypes;

import java.sql.SQLException;

/** A call of a function. */
public class FunctionCall extends AbstractFunctionCall {
    private Function function;

    private FunctionCall(Function function) {
        super();
        this.function = function;
    }

    public Function getFunction() {
        return function;
    }

    @Override
    public boolean hasStringType() {
        return function.getResultType() == SimpleTypes.STRING;
    }

    @Override
    public boolean hasNumericType() {
        // Any result type that is a subtype of DECIMAL counts as numeric.
        return function.getResultType().isSubtype(SimpleTypes.DECIMAL);
    }

    /** Evaluates the function.<br>
     * The arguments are evaluated and then passed to the function.
     */
    @Override
    public Object evaluate(BoQueryContext context) throws SQLException, EpiBaseException {
        int argc = argExprs.size();
        Object[] values = new Object[argc];
        int pos = 0;
        for (Expression arg : argExprs) {
            Object value = arg.evaluate(context);
            values[pos++] = value;
        }
        return function.evaluate(context, argc, values);
    }

    @Override
    public void writeTo(StringBuilder builder) {
        builder.append(function.getName());
        builder.append('(');
        int pos = 0;
        for (Expression argument : argExprs) {
            if (pos++ > 0)
                builder.append(", ");
            argument.writeTo(builder);
        }
        builder.append(')');
    }

    public static FunctionCall parse(Parser source) throws SyntaxException {
        source.skipSpace();
        if (!source.atName())
            return null;

        // The name is read on a copy, so a name not followed by '(' leaves source where it was and
        // returns null. The caller can then parse it as something else.
        SourcePos copy = source.copy();
        String name = copy.readName();
        if (!copy.at('(')) {
            return null;
        }

        Function function = Functions.lookup(name);
        // A name followed by '(' that is not registered is reported as a syntax error rather than
        // passed on.
        if (function==null)
            source.syntaxError("Unknown function " + name);

        // ok, it is a function call
        source.copyFrom(copy);
        // Consumes the '(' after the name has been taken over from the copy.
        source.readCharToken();

        FunctionCall result = new FunctionCall(function);
        // "f()" yields a call with an empty argument list.
        if (source.readKey(")"))
            return result;

        while (true) {
            // Example: "substring('abc', 1)" loops twice, adds two arguments, and stops when no
            // ',' follows '1'.
            Expression arg = source.expectExpression(")");
            result.add(arg);
            if (source.at(',')) {
                source.readCharToken();
            } else
                break;
        }
        source.expect(')', "call to function " + name + " must be closed");

        return result;
    }
}

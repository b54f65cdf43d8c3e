/*
 * Parses and runs a statement of the form $(name) = expression or $name = expression. parse reads
 * the variable name, the '=' and an expression up to endToken. execute evaluates the expression
 * and stores the result in the context under that name. init and release only forward to the
 * expression.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;

import java.sql.Connection;
import java.sql.SQLException;

/** Representation of an assignment. */
public class Assignment extends AbstractStatement {
    private String varname;
    private Expression expr;

    private Assignment(String varname, Expression expr) {
        this.varname = varname;
        this.expr = expr;
    }

    @Override
    public void writeTo(StringBuilder builder) {
        builder.append("$(");
        builder.append(varname);
        builder.append(") = ");
        expr.writeTo(builder);
    }

    @Override
    public void init(Connection connection) throws SQLException {
        expr.init(connection);
    }

    @Override
    public void execute(BoQueryContext context) throws SQLException, EpiBaseException {
        // The name is passed on as it was parsed, so a "/name" keeps its slash and the context
        // decides where the value is stored.
        Object value = expr.evaluate(context);
        context.setVarValue(varname, value);
    }

    @Override
    public void release() {
        expr.release();
    }

    public static Assignment parse(Parser source, String endToken) throws SyntaxException {
        source.skipSpace();
        // Null means there is no assignment at this point, and nothing past the leading spaces has
        // been consumed.
        if (!source.at('$'))
            return null;
        source.skip1();

        String varname;
        if (source.at('(')) {
            source.skip1();
            boolean isGlobal = source.readKey("/");
            varname = source.readName();
            source.expect(')', "variable name not closed");
            // Example: "$(/total) = 1" gives the varname "/total".
            if (isGlobal)
                varname = "/" + varname;
        } else {
            // Without parentheses there is no way to mark a global name.
            varname = source.readName();
        }

        source.expect('=', "expected assignment");

        Expression expr = source.expectExpression(endToken);

        return new Assignment(varname, expr);
    }
}

/*
 * Keeps a call's argument expressions in the order they were added. It forwards init and release
 * to each argument, so the arguments get and free their database resources together with the call.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Common base class for all function calls.
 *
 */
public abstract class AbstractFunctionCall extends AbstractExpression {
    protected List<Expression> argExprs;

    protected AbstractFunctionCall() {
        argExprs = new LinkedList<Expression>();
    }

    /**
     * Arguments are appended in parse order, and that order is the order in which their values are
     * later evaluated and passed.
     */
    protected final void add(Expression arg) {
        argExprs.add(arg);
    }

    public Iterator<Expression> getArgExpressions() {
        return argExprs.iterator();
    }

    @Override
    public void init(Connection connection) throws SQLException {
        for (Expression arg : argExprs)
            arg.init(connection);
    }

    @Override
    public void release() {
        for (Expression arg : argExprs)
            arg.release();
    }
}

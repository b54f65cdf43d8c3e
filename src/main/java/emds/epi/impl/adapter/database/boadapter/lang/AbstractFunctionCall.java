/*
 * Base for function-like expressions that keep their argument expressions in the order they were
 * added. init, validate and referencesVar are each passed on to every argument in that order. A
 * failure in init or validate stops the walk at that argument.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractFunctionCall extends AbstractExpression {

	protected List<Expression>	argExprs	= new ArrayList<Expression>();

    protected AbstractFunctionCall() {
        super();
    }

    /**
     * Arguments are only ever appended, so their position matches the order of the call's
     * arguments.
     */
    protected final void add(Expression arg) {
		argExprs.add(arg);
	}

    public Iterator<Expression> getArgExpressions()	{
		return argExprs.iterator();
	}

    @Override
    public void init(DBConnection connection) throws SQLException {
        for (Expression arg : argExprs)
            arg.init(connection);
    }

    @Override
    public void validate(BlockNamespace varNames) throws ConfigurationException	{
        for (Expression arg : argExprs)
            arg.validate(varNames);
    }

    @Override
    public boolean referencesVar(String varPath) {
        // Stops at the first argument that references the path; the remaining arguments are not
        // asked.
        for (Expression arg : argExprs) {
            if (arg.referencesVar(varPath))
                return true;
        }
        return false;
    }
}

/*
 * Builds string concatenation written with +, on top of OperatorExpression's argument list.
 * evaluate evaluates each argument in list order and appends every value to one string, and
 * hasStringType always reports a string result.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;

import java.sql.SQLException;
import java.util.Iterator;

public class ConcatExpression extends OperatorExpression {
	
	public ConcatExpression(Expression first) {
		super(first);
	}

	@Override
	public String getOperator() {
		return "+";
	}

    /**
     * Starts from the given first text and appends the value of each expression left in the
     * iterator.
     */
    static String add(BoMappingContext context, String first, Iterator<Expression> it) throws SQLException, EpiBaseException {
        StringBuilder builder = new StringBuilder(256);
        builder.append(first);
        while (it.hasNext()) {
            Expression argExpr = it.next();
            Object val = argExpr.evaluate(context);
            builder.append(val);
        }
        return builder.toString();
    }
	
	@Override
	public boolean hasStringType() {
		return true;
	}

	@Override
	public String evaluate(BoMappingContext context) throws SQLException, EpiBaseException {
        StringBuilder builder = new StringBuilder(256);
        for (Expression argExpr : argExprs) {
            Object val = argExpr.evaluate(context);
            // StringBuilder.append(Object) writes a null value as the text "null", so null
            // arguments do not raise an error.
            builder.append(val);
        }
        return builder.toString();
	}
}

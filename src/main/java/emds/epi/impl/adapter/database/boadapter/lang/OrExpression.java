/*
 * Value-level 'or'. Operands are checked from left to right, the first value that is not null is
 * returned, and the result is null only when every operand yields null.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;

import java.sql.SQLException;

public class OrExpression extends OperatorExpression
{
	public OrExpression(Expression first)
	{
		super(first);
	}

	@Override
	public String getOperator()
	{
		return "or";
	}

	@Override
	public Object evaluate(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		// Evaluation stops at the first non-null value, so null or 0 or 5 yields 0, since 0 is not
		// null.
		for (Expression expr : argExprs) {
			Object val = expr.evaluate(context);
			if (val != null) {
				return val;
			}
		}
		return null;
	}
}

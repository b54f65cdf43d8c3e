/*
 * Unary minus over a numeric sub-expression. Evaluation negates the sub-expression's number and
 * keeps its type family, writeTo prints a leading '-', and validation and variable lookup are
 * passed on to the wrapped expression.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class NegateExpr extends AbstractExpression
{
	private Expression numExpr;
	
	public NegateExpr(Expression numExpr)
	{
		this.numExpr = numExpr;
	}

	@Override
	public Number evaluate(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		// A sub-expression that yields something other than a Number fails at this cast with
		// ClassCastException.
		Number numVal = (Number)numExpr.evaluate(context);
		// Integer, Short and Byte are widened to int, so the result is always an Integer; for
		// example, Byte 5 yields Integer -5.
		if (numVal instanceof Integer || numVal instanceof Short || numVal instanceof Byte) {
			int result = numVal.intValue();
			return -result;
		}
		// BigInteger is reduced through longValue, so its negation comes back as a Long.
		if (numVal instanceof Long || numVal instanceof BigInteger) {
			long result = numVal.longValue();
			return -result;
		}
		if (numVal instanceof BigDecimal) {
			BigDecimal result = (BigDecimal)numVal;
			return result.negate();
		}
		// Any other Number, such as Double or Float, is negated as a double.
		double result = numVal.doubleValue();
		return -result;
	}
	
	@Override
	public void writeTo(StringBuilder builder)
	{
		builder.append('-');
		numExpr.writeTo(builder);
	}

	@Override
	public void validate(BlockNamespace varNames)
		throws ConfigurationException
	{
		numExpr.validate(varNames);
	}

	@Override
	public boolean referencesVar(String varPath)
	{
		return numExpr.referencesVar(varPath);
	}
}

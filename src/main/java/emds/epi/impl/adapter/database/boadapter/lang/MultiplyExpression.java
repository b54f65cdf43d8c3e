/*
 * Evaluates the '*' operator of the trigger language over its list of operand expressions.
 * evaluate takes the value of the first operand and hands the remaining expressions to multiply.
 * multiply picks the arithmetic from the class of that first value and evaluates the other
 * operands one at a time.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.util.LocalizedStringRepository;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * TriggerScript expression that represents the multiply operation.
 */
public class MultiplyExpression
    extends OperatorExpression
{
    public MultiplyExpression(Expression first)
    {
        super(first);
    }

    public String getOperator()
    {
        return "*";
    }

    /**
     * Always reports numeric, whatever the operands turn out to be at run time.
     */
    public boolean hasNumericType()
    {
        return true;
    }
    
    public Object evaluate(BoMappingContext context)
        throws SQLException, EpiBaseException
    {
        Iterator<Expression> it= argExprs.iterator();
        Expression expr= it.next();
        // The first operand must evaluate to a Number, or this cast fails.
        Number first= (Number)expr.evaluate(context);
        return multiply(context, first, it);
    }
    
    /**
     * Multiply a sequence of Number objects. The <code>first</code> parameter
     * is multiplied with the Number objects produced when iterating over the
     * <code>rest</code> iterator, which must contain Expression objects.
     * The multiplication actually performed is controlled by the class of
     * the <code>first</code> argument, which also determines the class of
     * the result. The <code>rest</code> and
     * <code>context</code> arguments are only used if the <code>first</code>
     * number is not zero.
     */
    static Number multiply(BoMappingContext context, Number first,
                           Iterator<Expression> rest)
        throws SQLException, EpiBaseException
    {
        // Int arithmetic: later operands are truncated with intValue and overflow wraps, so 2 *
        // 1.5 gives Integer 2 and 100000 * 100000 gives 1410065408. The loop stops once the
        // product is zero, so the remaining expressions are then neither evaluated nor
        // type-checked.
        if (first instanceof Integer || first instanceof Short || first instanceof Byte)
        {
            int result= first.intValue();
            while (result != 0 && rest.hasNext())
            {
                Expression expr= rest.next();
                Object val= expr.evaluate(context);
                if (!(val instanceof Number))
                    throw new ConfigurationException(
                                   LocalizedStringRepository.get("exception.bad_integer_value_{0}", val));
                result *= ((Number)val).intValue();
            }
            return Integer.valueOf(result);
        }
        // Long arithmetic: a BigInteger first value is narrowed with longValue, and products wrap
        // on overflow.
        if (first instanceof Long || first instanceof BigInteger)
        {
            long result= first.longValue();
            while (result != 0 && rest.hasNext())
            {
                Expression expr= rest.next();
                Object val= expr.evaluate(context);
                if (!(val instanceof Number))
                    throw new ConfigurationException(
                                   LocalizedStringRepository.get("exception.bad_long_integer_value_{0}", val));
                result *= ((Number)val).longValue();
            }
            return Long.valueOf(result);
        }
        // Exact decimal product, e.g. 1.5 * 2 gives 3.0. Doubles enter through BigDecimal.valueOf,
        // so 0.1 stays 0.1 rather than its binary expansion; other numbers, including BigInteger,
        // go through longValue.
        if (first instanceof BigDecimal)
        {
            BigDecimal result= (BigDecimal)first;
            while (result.signum() != 0 && rest.hasNext())
            {
                Expression expr= rest.next();
                Object val= expr.evaluate(context);
                if (val instanceof BigDecimal)
                    result= result.multiply((BigDecimal)val);
                else if (val instanceof Float || val instanceof Double)
                    result= result.multiply(BigDecimal.valueOf(((Number)val).doubleValue()));
                else if (val instanceof Number)
                    result= result.multiply(BigDecimal.valueOf(((Number)val).longValue()));
                else
                    throw new ConfigurationException(
                            LocalizedStringRepository.get("exception.bad_decimal_value_{0}", val));
            }
            return result;
        }
        // Any other Number, such as Double or Float, is multiplied as a double and the result is a
        // Double.
        double result= first.doubleValue();
        while (result != 0 && rest.hasNext())
        {
            Expression expr= rest.next();
            Object val= expr.evaluate(context);
            if (!(val instanceof Number))
                throw new ConfigurationException(
                               LocalizedStringRepository.get("exception.bad_numeric_value_{0}", val));
            result *= ((Number)val).doubleValue();
        }
        return Double.valueOf(result);
    }
}

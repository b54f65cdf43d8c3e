/*
 * Sums any number of argument expressions. The Java type of the first value picks the arithmetic
 * used: int, long, BigDecimal, or double otherwise. Every later argument is converted to that type
 * before it is added, and a non-numeric later argument raises a ConfigurationException.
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
 * Additions-Ausdruck, beliebig viele Argumente.
 *
 */
public class AddExpression extends OperatorExpression {

    public AddExpression(Expression first) {
        super(first);
    }

    @Override
    public String getOperator() {
        return "+";
    }

    @Override
    public boolean hasNumericType() {
        return true;
    }

    /**
     * The first argument is evaluated on its own to pick the arithmetic. The iterator, now past
     * it, supplies the rest.
     */
    @Override
    public Number evaluate(BoMappingContext context) throws SQLException, EpiBaseException {
        Iterator<Expression> it = this.argExprs.iterator();
        Expression expr = it.next();
        Number first = (Number) expr.evaluate(context);
        return add(context, first, it);
    }

    /**
     * Takes an already evaluated first value and the remaining argument expressions, so other code
     * in the package can reuse the same summing rules.
     */
    static Number add(BoMappingContext context, Number first, Iterator<Expression> rest)
            throws SQLException, EpiBaseException {
        // Later arguments are cut down with intValue, so 2 + 1.9 gives 3, and a sum that exceeds
        // the int range wraps around.
        if (first instanceof Integer || first instanceof Short || first instanceof Byte) {
            int result = first.intValue();
            while (rest.hasNext()) {
                Expression expr = rest.next();
                Object val = expr.evaluate(context);
                if (!(val instanceof Number))
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.bad_integer_value_{0}", new Object[]{val})) ;
                result += ((Number) val).intValue();
            }
            return result;
        } else if (first instanceof Long || first instanceof BigInteger) {
            long result = first.longValue();
            while (rest.hasNext()) {
                Expression expr = rest.next();
                Object val = expr.evaluate(context);
                if (!(val instanceof Number))
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.bad_long_integer_value_{0}", new Object[]{val})) ;
                result += ((Number) val).longValue();
            }
            return result;
        } else if (first instanceof BigDecimal) {
            BigDecimal result = (BigDecimal) first;
            while (rest.hasNext()) {
                Expression expr = rest.next();
                Object val = expr.evaluate(context);
                if (val instanceof BigDecimal) {
                    result = result.add((BigDecimal) val);
                } else if (val instanceof Float || val instanceof Double) {
                    result = result.add(BigDecimal.valueOf(((Number) val).doubleValue()));
                } else if (val instanceof Number) {
                    result = result.add(BigDecimal.valueOf(((Number) val).longValue()));
                } else
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.bad_decimal_value_{0}", new Object[]{val})) ;
            }
            return result;
        } else {
            // Double, Float and any other Number type fall through to double arithmetic.
            double result = first.doubleValue();
            while (rest.hasNext()) {
                Expression expr = rest.next();
                Object val = expr.evaluate(context);
                if (!(val instanceof Number))
                    throw new ConfigurationException(LocalizedStringRepository.get("exception.bad_numeric_value_{0}", new Object[]{val})) ;
                result += ((Number) val).doubleValue();
            }
            return result;
        }
    }
}

/*
 * Evaluates an addition, subtraction or multiplication of two sub-expressions over a source row,
 * promoting both operands to a common numeric type first. Variable parsing, argument replacement
 * and source-name collection are passed on to both operands. A null operand makes the result null,
 * and so does any operator other than '+', '-' or '*'.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashSet;

public class BinaryExpression implements Expression {
	private char op;
	private Expression left;
	private Expression right;
	
	/**
	 * The position in this array sets the index getTypeIdx returns: Float -2, Double -1, Byte 0,
	 * Short 1, Integer 2, Long 3, BigInteger 4, BigDecimal 5.
	 */
	private final static Class[] numClasses = {Float.class, Double.class,
		Byte.class, Short.class, Integer.class, Long.class,
		BigInteger.class, BigDecimal.class };

	public BinaryExpression (char operator, Expression left, Expression right) {
		this.op = operator;
		this.left = left;
		this.right = right;
	}

	@Override
	public void appendSourceName (LinkedHashSet<String> exprList) {
		left.appendSourceName(exprList);
		right.appendSourceName(exprList);
	}
	
	/**
	 * Negative indexes mark floating point types; a value of any other class, such as a String,
	 * raises IllegalArgumentException naming the side.
	 */
	public static int getTypeIdx (Object value, String name) throws IllegalArgumentException {
		int idx=0;
		for (;idx < numClasses.length;idx++) {
			Class cls=numClasses[idx];
			if (cls.isInstance(value)) {
				return idx - 2;
			}
		}
		throw new IllegalArgumentException (name + " operator is not numeric");
	}
	
	public static BigInteger getBigInteger (Number number) {
		if (number instanceof BigInteger) {
			return (BigInteger) number;
		}
		if (number instanceof BigDecimal) {
			BigDecimal dec = (BigDecimal) number;
			return dec.toBigInteger();
		}
		return BigInteger.valueOf(number.longValue());
	}
	
	/**
	 * type is the getTypeIdx index of number and picks the conversion: floats go through double,
	 * byte, short and int through int, longs directly, BigInteger by constructor, and a BigDecimal
	 * is returned as is.
	 */
	public static BigDecimal getBigDecimal (Number number, int type) {
		switch (type) {
		case -2:
		case -1:
			return BigDecimal.valueOf(number.doubleValue());
		case 0:
		case 1:
		case 2:
			return BigDecimal.valueOf(number.intValue());
		case 3:
			return BigDecimal.valueOf(number.longValue());
		case 4:
			return new BigDecimal((BigInteger) number);
		}
		return (BigDecimal) number;
	}

	@Override
	public Object fetchValue (DataSource sourceRow) throws Exception {
		Object leftValue = left.fetchValue(sourceRow);
		if (leftValue == null) {
			return null;
		}
		Object rightValue = right.fetchValue(sourceRow);
		if (rightValue == null) {
			return null;
		}
		int type1 = getTypeIdx(leftValue, "left");
		int type2 = getTypeIdx(rightValue, "right");
		int type = 0;
		int lowtype = 0;
		// get the lowest type
		if (type1 < type2) {
			lowtype = type1; type = type2;
		}
		else {
			lowtype = type2; type = type1;
		}
		if (lowtype < 0) { // float or double involved, get the floating point type
			switch (type) {
			case 0:
			case 1:
			case 2:
				type = lowtype;
				break;
			case 3:
				type = -1;
				break;
			case 4:
			case 5:
				type = 5;
				break;
			}
		}
		else {
			if (type == 0 || type == 1) {
				type = 2; // operate with integers
			}
		}
		Number leftNumber = (Number) leftValue;
		Number rightNumber = (Number) rightValue;
		// Types 2 and 3 use Java int and long arithmetic, which wraps on overflow; e.g. Integer +
		// BigInteger reaches type 4 and is added exactly as BigInteger.
		switch (type) {
		case 5: { // (BigDecimal op BigDecimal)
				   switch (op) {
				   // Each operand is converted with its own type index, so Float + BigInteger
				   // converts the float via double and the BigInteger by constructor.
				   case '+': return getBigDecimal (leftNumber, type1).add(getBigDecimal (rightNumber, type2));
				   case '-': return getBigDecimal (leftNumber, type1).subtract(getBigDecimal (rightNumber, type2));
				   case '*': return getBigDecimal (leftNumber, type1).multiply(getBigDecimal (rightNumber, type2));
				   }
				   break;
			}
		case 4: { // (BigInteger op BigInteger) or (BigDecimal op BigInteger)
				   switch (op) {
				   case '+': return getBigInteger (leftNumber).add(getBigInteger (rightNumber));
				   case '-': return getBigInteger (leftNumber).subtract(getBigInteger (rightNumber));
				   case '*': return getBigInteger (leftNumber).multiply(getBigInteger (rightNumber));
				   }
			}
		case 3: switch (op) { // (long op long) or (BigInteger op long) or (BigDecimal op long)
		   case '+': return leftNumber.longValue() + rightNumber.longValue();
		   case '-': return leftNumber.longValue() - rightNumber.longValue();
		   case '*': return leftNumber.longValue() * rightNumber.longValue();
		   }
			
		case 2: switch (op) { // (int op int) or (BigInteger op int) or (BigDecimal op int)
				   case '+': return leftNumber.intValue() + rightNumber.intValue();
				   case '-': return leftNumber.intValue() - rightNumber.intValue();
				   case '*': return leftNumber.intValue() * rightNumber.intValue();
				   }
		case -1:switch (op) { // (double op double) or (BigDecimal op double)
				   case '+': return leftNumber.doubleValue() + rightNumber.doubleValue();
				   case '-': return leftNumber.doubleValue() - rightNumber.doubleValue();
				   case '*': return leftNumber.doubleValue() * rightNumber.doubleValue();
				   }
		case -2: switch (op) { // (float op float) or (BigDecimal op float)
				   case '+': return leftNumber.floatValue() + rightNumber.floatValue();
				   case '-': return leftNumber.floatValue() - rightNumber.floatValue();
				   case '*': return leftNumber.floatValue() * rightNumber.floatValue();
				   }
		}
		return null;
	}
	
	@Override
	public void parseVariables (DBMapper mapper) {
		left.parseVariables(mapper);
		right.parseVariables(mapper);
	}
	
	@Override
	public void replace (VariableContainer arguments) throws TechnicalException {
		left.replace(arguments);
		right.replace(arguments);
	}
}

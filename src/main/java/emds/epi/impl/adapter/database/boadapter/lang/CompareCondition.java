/*
 * Implements the ordering tests <, <=, > and >= between two expressions in a trigger script. parse
 * recognises the text, and init and validateNames pass through to both operands. evaluate computes
 * both values and reduces them to a sign with compare, which picks one common type for the pair
 * before comparing. writeTo rebuilds the source text from the stored operator character and the
 * addEq flag.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;
import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Date;

public class CompareCondition implements Condition {

	private Expression left;
	/**
	 * Holds only '<' or '>'. The trailing '=' of <= and >= is kept separately in addEq.
	 */
	private char operator;
	private Expression right;
	/**
	 * True for <= and >=, so an equal pair counts as a match.
	 */
	private boolean addEq;

	private CompareCondition(Expression left, char operator, boolean addEq, Expression right) {
		this.left = left;
		this.operator = operator;
		this.addEq = addEq;
		this.right = right;
	}

	public void init(DBConnection connection) throws SQLException {
		left.init(connection);
		right.init(connection);
	}
	
	public boolean evaluate(BoMappingContext context) throws SQLException, EpiBaseException {
		Object leftValue = left.evaluate(context);
		Object rightValue = right.evaluate(context);
		// A null on either side makes every operator false, including <= and >=, instead of
		// raising an error.
		if (leftValue == null || rightValue == null) {
			return false;
		}
		int result;
		try {
			result = compare(leftValue, rightValue);
			// Equality is checked first so that <= and >= accept a result of 0. Without addEq, a 0
			// gives false for both '<' (0 < 0) and '>' (0 > 0).
			if (result == 0 && addEq) {
				return true;
			}
			if (operator == '<') {
				return result < 0;
			}
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException(e);
		}
		// Any operator other than '<' is treated as '>' here.
		return result > 0;
	}
	
	/**
	 * Picks one comparison type by fixed precedence, and the first type found on either side
	 * decides the conversion of both values. The order is String (both compared as text), then
	 * BigDecimal, Date, Double or Float, BigInteger, Long, Integer and Short. For example, Integer
	 * 5 against Double 7.5 goes to the double branch and returns a negative number. A Date against
	 * an Integer reaches castDate with the Integer, which throws.
	 */
	public static int compare(Object leftValue, Object rightValue) throws IllegalArgumentException {
		if (!(leftValue instanceof String) && !(rightValue instanceof String)) {
			if (!(leftValue instanceof BigDecimal) && !(rightValue instanceof BigDecimal)) {
				if (!(leftValue instanceof Date) && !(rightValue instanceof Date)) {
					if (!(leftValue instanceof Double) && !(rightValue instanceof Double) && !(leftValue instanceof Float) && !(rightValue instanceof Float) ) {
						if (!(leftValue instanceof BigInteger) && !(rightValue instanceof BigInteger) ) {
							if (!(leftValue instanceof Long) && !(rightValue instanceof Long) ) {
								if (!(leftValue instanceof Integer) && !(rightValue instanceof Integer) ) {
									if (!(leftValue instanceof Short) && !(rightValue instanceof Short) ) {
										throw new IllegalArgumentException("cannot compare "
												+ leftValue + " with " + rightValue);
									} else {
										Integer leftNumber = SimpleTypes.castInt(leftValue);
										Integer rightNumber = SimpleTypes.castInt(rightValue);
										return leftNumber.compareTo(rightNumber);
									}
								} else {
									Integer leftNumber = SimpleTypes.castInt(leftValue);
									Integer rightNumber = SimpleTypes.castInt(rightValue);
									return leftNumber.compareTo(rightNumber);
								}
							} else {
								Long leftNumber = SimpleTypes.castLong(leftValue);
								Long rightNumber = SimpleTypes.castLong(rightValue);
								return leftNumber.compareTo(rightNumber);
							}
						} else {
							BigInteger leftNumber = SimpleTypes.castINTEGER(leftValue);
							BigInteger rightNumber = SimpleTypes.castINTEGER(rightValue);
							return leftNumber.compareTo(rightNumber);
						}
					} else {
						// Any Double or Float on either side widens both values to double. A
						// BigInteger paired with a Float is therefore compared at double
						// precision.
						Double leftNumber = castDouble(leftValue);
						Double rightNumber = castDouble(rightValue);
						return leftNumber.compareTo(rightNumber);
					}
				} else {
					Date leftDate = castDate(leftValue);
					Date rightDate = castDate(rightValue);
					return leftDate.compareTo(rightDate);
				}
			} else {
				BigDecimal leftNumber = SimpleTypes.castDECIMAL(leftValue);
				BigDecimal rightNumber = SimpleTypes.castDECIMAL(rightValue);
				return leftNumber.compareTo(rightNumber);
			}
		} else {
			// Text comparison is lexicographic by UTF-16 code unit, so "10" sorts before "9".
			String leftString = leftValue.toString();
			String rightString = rightValue.toString();
			return leftString.compareTo(rightString);
		}
	}
	
	/**
	 * Compares two Numbers by converting the right value to suit the left value's kind. A
	 * BigDecimal left accepts any right value, and a BigInteger left compares exactly except
	 * against floating types. Long and Integer lefts move to BigInteger or BigDecimal when the
	 * right value is one of those. Every remaining case compares as double.
	 */
	public static int compareNumbers(Number left, Number right) {
		BigDecimal rightBig;
		if (left instanceof BigDecimal) {
			if (right instanceof Integer || right instanceof Short) {
				rightBig = new BigDecimal(right.intValue());
			} else if (right instanceof Long) {
				rightBig = new BigDecimal(right.longValue());
			} else if (right instanceof BigInteger) {
				rightBig = new BigDecimal((BigInteger) right);
			} else if (right instanceof BigDecimal) {
				rightBig = (BigDecimal) right;
			} else if (right instanceof Double || right instanceof Float) {
				// new BigDecimal(double) keeps the exact binary value. So BigDecimal 0.1 on the
				// left against Double 0.1 on the right yields -1, because the double is slightly
				// larger.
				rightBig = new BigDecimal(right.doubleValue());
			} else {
				// Other Number classes are converted through their decimal string form.
				rightBig = new BigDecimal(right.toString());
			}
			return ((BigDecimal) left).compareTo(rightBig);
		}
		BigInteger rightInteger;
		if (left instanceof BigInteger) {
			if (right instanceof Integer || right instanceof Long || right instanceof Short) {
				rightInteger = BigInteger.valueOf(right.longValue());
			} else if (right instanceof BigDecimal) {
				// The left value is widened to BigDecimal rather than truncating the right value,
				// so fractions still count.
				BigDecimal decimal = new BigDecimal(((BigInteger) left));
				return decimal.compareTo((BigDecimal) right);
			} else if (right instanceof BigInteger) {
				rightInteger = (BigInteger) right;
			} else if (right instanceof Double || right instanceof Float) {
				return Double.compare(left.doubleValue(), right.doubleValue());
			} else {
				rightInteger = new BigInteger(right.toString());
			}
			return ((BigInteger) left).compareTo(rightInteger);
		}
		if (left instanceof Long) {
			if (right instanceof Integer || right instanceof Long || right instanceof Short) {
				return Long.compare(left.longValue(), right.longValue());
			} else if (right instanceof BigInteger) {
				BigInteger integer = BigInteger.valueOf(left.longValue());
				return integer.compareTo((BigInteger) right);
			} else if (right instanceof BigDecimal) {
				BigDecimal decimal = new BigDecimal(left.longValue());
				return decimal.compareTo((BigDecimal) right);
			} else {
				return Double.compare(left.doubleValue(), right.doubleValue());
			}
		}
		if (left instanceof Integer) {
			if (right instanceof Integer || right instanceof Short) {
				return Integer.compare(left.intValue(), right.intValue());
			} else if (right instanceof Long) {
				return Long.valueOf(left.longValue()).compareTo((Long) right);
			} else if (right instanceof BigInteger) {
				BigInteger integer = BigInteger.valueOf(left.intValue());
				return integer.compareTo((BigInteger) right);
			} else if (right instanceof BigDecimal) {
				BigDecimal decimal = new BigDecimal(left.intValue());
				return decimal.compareTo((BigDecimal) right);
			} else {
				return Double.compare(left.doubleValue(), right.doubleValue());
			}
		}
		// Reached for any left value that is not BigDecimal, BigInteger, Long or Integer, such as
		// Short, Double or Float.
		return Double.compare(left.doubleValue(), right.doubleValue());
	}

	
	/**
	 * Accepts a String by parsing it and any Number through doubleValue. Every other type is
	 * rejected.
	 */
	private static double castDouble(Object value) throws IllegalArgumentException {
		if (value instanceof String) {
			String sVal = (String) value;
			return Double.parseDouble(sVal);
		}
		if (value instanceof Number) {
			Number number = (Number) value;
			return number.doubleValue();
		}
		throw new IllegalArgumentException("expected numeric value");
	}
	
	/**
	 * Dates are never converted from other types.
	 */
	private static Date castDate(Object value) throws IllegalArgumentException {
		if (value instanceof Date) {
			return (Date) value;
		}
		throw new IllegalArgumentException("expected Date value");
	}

	/**
	 * Write the original script. 
	 */
	public void writeTo(StringBuilder builder) {
		left.writeTo(builder);
		builder.append(' ');
		builder.append(operator);
		if (addEq) {
			builder.append('=');
		}
		builder.append(' ');
		right.writeTo(builder);
	}

	/**
	 * Parses on a copy of the source, so nothing is consumed when the text is not a comparison. If
	 * the copy finds no left operand, or none of the four operators after it, the method returns
	 * null. Only after an operator is found does the source take over the copy's position. From
	 * then on, a missing right operand is a syntax error.
	 */
	public static CompareCondition parse(TriggerParser source, String endToken) throws SyntaxException {
		TriggerParser pos = (TriggerParser) source.copy();
		Expression left = pos.parseAddExpression(endToken);
		if (left == null) {
			return null;
		}
		String operator = pos.readKey(new String[] {"<", "<=", ">", ">="});
		if (operator == null) {
			return null;
		}
		source.copyFrom(pos);
		Expression right = source.parseAddExpression(endToken);
		if (right == null) {
			source.syntaxError("expected expression");
		}
		// The first character keeps '<' or '>', and a length of two marks the '=' suffix. For
		// example, ">=" becomes operator '>' with addEq true.
		return new CompareCondition(left, operator.charAt(0), operator.length() > 1, right);
	}

	public void validateNames(BlockNamespace varNames) throws ConfigurationException {
		left.validate(varNames);
		right.validate(varNames);
	}

	public boolean referencesVar(String varPath) {
		if (left.referencesVar(varPath)) {
			return true;
		}
		if (right.referencesVar(varPath)) {
			return true;
		}
		return false;
	}
}

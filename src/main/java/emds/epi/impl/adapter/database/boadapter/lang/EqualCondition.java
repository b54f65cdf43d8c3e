/*
 * Implements the equality tests =, != and <> between two expressions. parse only consumes input
 * when one of these operators follows a left operand. evaluate compares the two values with a rule
 * that depends on their types, then inverts the result for the two not-equal forms.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

public class EqualCondition implements Condition {
	
	private Expression left;
	private String operator;
	private Expression right;
	/**
	 * True for both != and <>, which behave the same and differ only in the text writeTo
	 * reproduces.
	 */
	private boolean isNot;

	private EqualCondition(Expression left, String operator, Expression right) {
		this.left = left;
		this.operator = operator;
		isNot = !operator.equals("=");
		this.right = right;
	}

	public void init(DBConnection connection) throws SQLException {
		left.init(connection);
		right.init(connection);
	}

	public boolean evaluate(BoMappingContext context) throws SQLException, EpiBaseException {
		Object leftValue = left.evaluate(context);
		Object rightValue = right.evaluate(context);
		boolean isEqual = false;
		// Two nulls are equal and a null never equals a value. So "=" and "!=" give a definite
		// answer with nulls, where CompareCondition always returns false.
		if (leftValue == null) {
			isEqual = (rightValue == null);
		} else {
			if (rightValue == null) {
				isEqual = false;
			} else {
				// Two Numbers are compared by value through CompareCondition.compare. For example,
				// Integer 2 and Double 2.0 both pass through castDouble to 2.0 and match, where
				// equals would be false.
				if (leftValue instanceof Number && rightValue instanceof Number) {
					isEqual = CompareCondition.compare(leftValue, rightValue) == 0;
				} else if (leftValue instanceof String || rightValue instanceof String) {
					isEqual = leftValue.toString().equals(rightValue.toString());
				} else {
					// All other pairs, such as two Dates, rely on the values' own equals.
					isEqual = leftValue.equals(rightValue);
				}
			}
		}
		return isNot ? !isEqual : isEqual;
	}
	
	/**
	 * Write the original script. 
	 */
	public void writeTo(StringBuilder builder) {
		left.writeTo(builder);
		builder.append(' ');
		builder.append(operator);
		builder.append(' ');
		right.writeTo(builder);
	}

	/**
	 * Works on a copy and returns null, leaving the source untouched, when there is no left
	 * operand or no =, != or <> after it.
	 */
	public static EqualCondition parse(TriggerParser source, String endToken) throws SyntaxException {
		TriggerParser pos = (TriggerParser) source.copy();
		Expression left = pos.parseAddExpression(endToken);
		if (left == null) {
			return null;
		}
		String operator = pos.readKey(new String[] {"=", "!=", "<>"});
		if (operator == null) {
			return null;
		}
		source.copyFrom(pos);
		Expression right = source.parseAddExpression(endToken);
		return new EqualCondition(left, operator, right);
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

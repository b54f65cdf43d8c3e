/*
 * Wraps a constant parsed once from a literal token and returns it for every row, contributing no
 * source names or variables.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.LinkedHashSet;

public class LiteralExpression implements Expression {
	private Object literalValue;

	/**
	 * Quoted text drops its first and last characters, a leading digit parses as Integer, and
	 * anything else leaves the value null.
	 */
	public LiteralExpression(String literal) {
		char first = literal.charAt(0);
		if (first == '\'') {
			literalValue = literal.substring(1, literal.length()-1);
		}
		else if (Character.isDigit(first)) {
			literalValue = new Integer(literal);
		}
	}

	public void appendSourceName(LinkedHashSet<String> exprList) {
	}

	public Object fetchValue(DataSource sourceRow) throws Exception {
		return literalValue;
	}

	public void replace(VariableContainer arguments) throws TechnicalException {
	}

	public void parseVariables(DBMapper mapper) {
	}

}

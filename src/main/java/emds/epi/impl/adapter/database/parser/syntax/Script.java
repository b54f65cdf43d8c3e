/*
 * Holds the parsed statements of a database script together with the parameters declared for it,
 * and checks them before use. validate walks the statements in list order: for each statement that
 * assigns a variable, it requires the variable to be among the declarations, and it compiles every
 * expression through the registered ExpressionService. Child selects are compiled by recursion.
 * The declarations have to be set before validate, because both the variable check and the
 * compiler read them. The first fault stops the walk, and a ConfigurationException reports the
 * script line of that fault.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionService;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed database script: its statements ({@link Assignment}, {@link CreateMessage},
 * {@link CreateResultSet}, {@link SQLStatement}) and the variables it may use, the parameters of
 * the channel.
 */
public class Script {

	private final List<Object>	statements;
	/**
	 * Starts as an empty list, and setDeclarations never stores null, so check and compile always
	 * have a list to search.
	 */
	private List<Parameter>		declarations = new ArrayList<Parameter>();

	public Script(List<Object> statements) {
		this.statements = statements;
	}

	public List<Object> getStatementList() {
		return statements;
	}

	public List<Parameter> getDeclarations() {
		return declarations;
	}

	public void setDeclarations(List<Parameter> declarations) {
		// A null list becomes an empty one; every assigned variable then fails check as not
		// declared.
		this.declarations = declarations != null ? declarations : new ArrayList<Parameter>();
	}

	/**
	 * Compiles every expression of the script and checks that each assigned variable is declared.
	 * 
	 * @throws EpiBaseException for the first fault, with its line
	 */
	public void validate(Channel channel, List<NamespaceDeclaration> namespaces) throws EpiBaseException {
		// Any statement that is not an Assignment, CreateMessage or CreateResultSet is handled as
		// a plain SQLStatement, so only its parameter expressions are compiled.
		for (Object statement : statements) {
			if (statement instanceof Assignment) {
				Assignment assignment = (Assignment) statement;
				check(assignment.getLine(), assignment.getVariable());
				compile(channel, namespaces, assignment.getLine(), assignment.getExpression());
			}
			else if (statement instanceof CreateMessage) {
				CreateMessage create = (CreateMessage) statement;
				check(create.getLine(), create.getVariable());
				for (SQLSelectStatement select : create.getSelects())
					compile(channel, namespaces, select);
			}
			else if (statement instanceof CreateResultSet) {
				// CreateResultSet keeps no line of its own, so the line of its select is reported.
				check(((CreateResultSet) statement).getSelect().getLine(), ((CreateResultSet) statement).getVariable());
				compile(channel, namespaces, ((CreateResultSet) statement).getSelect());
			}
			else
				compile(channel, namespaces, (SQLStatement) statement);
		}
	}

	private void check(int line, String variable) throws ConfigurationException {
		// A null result from containsParameter means the variable is not among the declarations.
		if (TypeHelper.containsParameter(declarations, variable) == null)
			throw new ConfigurationException("line " + line + ": variable " + variable + " is not declared");
	}

	private void compile(Channel channel, List<NamespaceDeclaration> namespaces, SQLStatement statement)
			throws EpiBaseException {
		// Each parameter is reported with the line of the statement that holds it; child selects
		// recurse and report their own lines.
		for (Expression parameter : statement.getParameters())
			compile(channel, namespaces, statement.getLine(), parameter);
		if (statement instanceof SQLSelectStatement) {
			for (SQLSelectStatement child : ((SQLSelectStatement) statement).getChildStatements())
				compile(channel, namespaces, child);
		}
	}

	private void compile(Channel channel, List<NamespaceDeclaration> namespaces, int line, Expression expression)
			throws EpiBaseException {
		try {
			ServiceRegistry.getServiceInstance("ExpressionService", ExpressionService.class).compileExpression(
					expression.getLanguage(), channel, expression.getText(), declarations, namespaces,
					ExtendedTypes.defaultImports());
		} catch (ConfigurationException e) {
			throw new ConfigurationException("line " + line + ": " + e.getMessage(), e);
		}
	}
}

package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionService;
import emds.epi.decl.server.message.JoinColumn;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.epi.impl.adapter.database.ScriptBuilder;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;
import emds.epi.impl.util.ResourceHelper;
import emds.util.type.Parameter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement run with JDBC: each parameter expression is compiled once and its value bound to
 * its <code>?</code> for each run. A "Join" parameter stands for a column of the parent row.
 */
public class SimpleSQLStatement {

	protected final Channel						channel;
	protected final SQLStatement				statement;
	private final List<Parameter>				declarations;
	private final List<NamespaceDeclaration>	namespaces;
	/**
	 * Null until the first prepare; compiled once and kept across later prepares.
	 */
	private List<ExpressionEvaluator>			parameters;
	protected PreparedStatement					prepared;

	public SimpleSQLStatement(Channel channel, SQLStatement statement, List<Parameter> declarations,
			List<NamespaceDeclaration> namespaces) {
		this.channel = channel;
		this.statement = statement;
		this.declarations = declarations;
		this.namespaces = namespaces;
	}

	/**
	 * Compiles the parameters (once) and prepares the statement on the context's connection.
	 */
	public void prepareStatement(QueryContext context) throws SQLException, EpiBaseException {
		// Compiling only once lets a later prepare on a new connection reuse the evaluators.
		if (parameters == null) {
			List<ExpressionEvaluator> compiled = new ArrayList<ExpressionEvaluator>();
			ExpressionService service = ServiceRegistry.getServiceInstance("ExpressionService", ExpressionService.class);
			for (Expression parameter : statement.getParameters()) {
				compiled.add(service.compileExpression(parameter.getLanguage(), channel, parameter.getText(), declarations,
						namespaces, ExtendedTypes.defaultImports()));
			}
			parameters = compiled;
		}
		// Closes the earlier prepared statement before a new one replaces it.
		releaseResources();
		prepared = context.getConnection().prepareStatement(statement.getSQLText());
	}

	/**
	 * Runs the statement (an update, insert, delete or call).
	 */
	public void executeStatement(QueryContext context) throws SQLException, EpiBaseException {
		// Top-level statements have no parent row, so their parameters must not be joins.
		bind(context.getExtVariables(), null);
		prepared.execute();
	}

	/**
	 * Runs the select.
	 */
	public ResultSet getResults(QueryContext context) throws SQLException, EpiBaseException {
		bind(context.getExtVariables(), null);
		return prepared.executeQuery();
	}

	/**
	 * Binds the value of each parameter: its expression's value for the variables, or for a join
	 * the value of the column of the parent row.
	 */
	protected void bind(VariableContainer variables, ResultSet parentRow) throws SQLException, EpiBaseException {
		// Parameter i binds the (i+1)th ?, so the parameter order must match the order of ? in the
		// SQL text.
		for (int i = 0; i < parameters.size(); i++) {
			Object value = parameters.get(i).evaluateExpression(variables);
			// A join value is replaced by the value of that column in the parent row.
			if (value instanceof JoinColumn)
				value = parentRow.getObject(joinColumn(parentRow.getMetaData(), ((JoinColumn) value).getColumnName()));
			prepared.setObject(i + 1, value);
		}
	}

	/** The index of the column of the row, named as it is or as its Java variable name. */
	private static int joinColumn(ResultSetMetaData row, String name) throws SQLException {
		for (int column = 1; column <= row.getColumnCount(); column++) {
			String label = row.getColumnLabel(column);
			// Case-insensitive; the first matching column wins.
			if (label.equalsIgnoreCase(name) || ScriptBuilder.makeJavaVariableName(label).equalsIgnoreCase(name))
				return column;
		}
		// A join to a column the parent row lacks fails the whole run.
		throw new SQLException("the parent row has no column " + name);
	}

	public void releaseResources() {
		ResourceHelper.close(prepared);
		// After release the statement cannot run until prepareStatement is called again.
		prepared = null;
	}
}

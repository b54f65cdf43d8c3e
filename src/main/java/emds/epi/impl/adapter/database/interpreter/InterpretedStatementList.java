/*
 * Turns each parsed statement of a database script into a Step, chosen by its kind. An assignment
 * stores an expression value in a variable. CreateMessage builds a message from nested selects.
 * CreateResultSet stores an open result set in a variable. Anything else runs as a plain SQL
 * statement. Callers run prepareStatement, then executeStatement, then releaseResources. Steps run
 * in list order, so later steps see variables set by earlier ones.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionService;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.epi.impl.adapter.database.inbound.PollingStatement;
import emds.epi.impl.adapter.database.parser.syntax.Assignment;
import emds.epi.impl.adapter.database.parser.syntax.CreateMessage;
import emds.epi.impl.adapter.database.parser.syntax.CreateResultSet;
import emds.epi.impl.adapter.database.parser.syntax.SQLSelectStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.TypeHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Runs the statements of a database script in their order on a query context.
 */
public class InterpretedStatementList {

	/** A statement ready to run. */
	private interface Step {

		/**
		 * Compiles and opens what the step needs on the context's connection; it must come before
		 * execute.
		 */
		void prepare(QueryContext context) throws SQLException, EpiBaseException;

		void execute(QueryContext context) throws SQLException, EpiBaseException;

		void release();
	}

	/**
	 * Built once in the constructor, in the order of the script's statements.
	 */
	private final List<Step>	steps = new ArrayList<Step>();
	/**
	 * Result sets opened by CreateResultSet steps. They stay open after execute because a variable
	 * refers to them, and are closed only in releaseResources. Each run adds one more.
	 */
	private final List<ResultSet>	resultSets = new ArrayList<ResultSet>();

	public InterpretedStatementList(Channel channel, List<?> statements, List<Parameter> declarations,
			List<NamespaceDeclaration> namespaces) {
		// A statement of none of the first three kinds is cast to SQLStatement, so any other
		// object fails with a ClassCastException here.
		for (Object statement : statements) {
			if (statement instanceof Assignment) {
				steps.add(assignment(channel, (Assignment) statement, declarations, namespaces));
			} else if (statement instanceof CreateMessage) {
				steps.add(message(channel, (CreateMessage) statement, declarations, namespaces));
			} else if (statement instanceof CreateResultSet) {
				CreateResultSet create = (CreateResultSet) statement;
				SimpleSQLStatement select = new SimpleSQLStatement(channel, create.getSelect(), declarations, namespaces);
				steps.add(new Step() {
					public void prepare(QueryContext context) throws SQLException, EpiBaseException {
						select.prepareStatement(context);
					}

					public void execute(QueryContext context) throws SQLException, EpiBaseException {
						ResultSet result = select.getResults(context);
						// Not closed here, because the variable set next still refers to it.
						resultSets.add(result);
						context.getExtVariables().setVariable(create.getVariable(), result);
					}

					public void release() {
						select.releaseResources();
					}
				});
			} else {
				SimpleSQLStatement sql = new SimpleSQLStatement(channel, (SQLStatement) statement, declarations, namespaces);
				steps.add(new Step() {
					public void prepare(QueryContext context) throws SQLException, EpiBaseException {
						sql.prepareStatement(context);
					}

					public void execute(QueryContext context) throws SQLException, EpiBaseException {
						sql.executeStatement(context);
					}

					public void release() {
						sql.releaseResources();
					}
				});
			}
		}
	}

	/** Sets the variable to the expression's value, converted to the variable's simple type. */
	private static Step assignment(Channel channel, Assignment assignment, List<Parameter> declarations,
			List<NamespaceDeclaration> namespaces) {
		// Null when the variable is not declared; its value is then stored without casting.
		Parameter variable = TypeHelper.containsParameter(declarations, assignment.getVariable());
		return new Step() {
			private ExpressionEvaluator evaluator;

			public void prepare(QueryContext context) throws EpiBaseException {
				// Compiles only once, so a later prepare reuses the evaluator.
				if (evaluator == null) {
					evaluator = ServiceRegistry.getServiceInstance("ExpressionService", ExpressionService.class)
							.compileExpression(assignment.getExpression().getLanguage(), channel,
									assignment.getExpression().getText(), declarations, namespaces,
									ExtendedTypes.defaultImports());
				}
			}

			public void execute(QueryContext context) throws EpiBaseException {
				Object value = evaluator.evaluateExpression(context.getExtVariables());
				// Only a declared simple type converts the value; a null value is stored as null.
				if (value != null && variable != null && variable.getType() instanceof SimpleType) {
					value = ((SimpleType) variable.getType()).cast(value);
				}
				context.getExtVariables().setVariable(assignment.getVariable(), value);
			}

			public void release() {
			}
		};
	}

	/** Builds the message from the rows of the selects and sets the variable to it. */
	private static Step message(Channel channel, CreateMessage create, List<Parameter> declarations,
			List<NamespaceDeclaration> namespaces) {
		// Each select and its nested child selects become a PollingStatement tree once, at
		// construction.
		List<PollingStatement> selects = new ArrayList<PollingStatement>();
		for (SQLSelectStatement select : create.getSelects()) {
			selects.add(new PollingStatement(channel, select, declarations, namespaces));
		}
		return new Step() {
			public void prepare(QueryContext context) throws SQLException, EpiBaseException {
				for (PollingStatement select : selects) {
					select.prepareStatement(context);
				}
			}

			public void execute(QueryContext context) throws SQLException, EpiBaseException {
				QName name = create.getMessageName();
				// Each run gets a new builder, closed in the finally even when building fails.
				MessageConstructor constructor = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class)
						.getMessageBuilder(name, null, MessageConstructor.class, context.isOptimizeForMassData());
				try {
					// An empty namespace URI sets no namespace context.
					if (!name.getNamespaceURI().isEmpty()) {
						constructor.setNamespaceContext(new BasicNamespaceContext(name.getNamespaceURI()));
					}
					VariableContainer variables = context.getExtVariables();
					for (PollingStatement select : selects) {
						// Each row of each top-level select becomes a sibling element, in the
						// order of the selects and their rows. Child rows are read by each row's
						// own nested selects.
						ResultSet rows = select.checkDataAvailable(context);
						try {
							while (rows.next()) {
								select.buildMessage(name.getNamespaceURI(), null, variables, rows, rows.getMetaData(), constructor);
							}
						} finally {
							ResourceHelper.close(rows);
						}
					}
					// Set only after all selects have been read, so a failure leaves the variable
					// unchanged.
					variables.setVariable(create.getVariable(), constructor.getMessage());
				} finally {
					ResourceHelper.close(constructor);
				}
			}

			public void release() {
				for (PollingStatement select : selects) {
					select.releaseResources();
				}
			}
		};
	}

	public void prepareStatement(QueryContext context) throws SQLException, EpiBaseException {
		for (Step step : steps) {
			step.prepare(context);
		}
	}

	public void executeStatement(QueryContext context) throws SQLException, EpiBaseException {
		for (Step step : steps) {
			step.execute(context);
		}
	}

	/**
	 * Closes the statements and the result sets the script created.
	 */
	public void releaseResources() {
		// Result sets are closed first, then the list is cleared so a second release does not
		// close them again, and last the steps close their statements.
		for (ResultSet resultSet : resultSets) {
			ResourceHelper.close(resultSet);
		}
		resultSets.clear();
		for (Step step : steps) {
			step.release();
		}
	}
}

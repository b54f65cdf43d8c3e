package emds.epi.impl.adapter.database.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.epi.impl.adapter.database.DatabaseMessageDefinition;
import emds.epi.impl.adapter.database.interpreter.QueryContext;
import emds.epi.impl.adapter.database.interpreter.SimpleSQLStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLSelectStatement;
import emds.epi.impl.util.ResourceHelper;
import emds.util.type.Parameter;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The select of a table of a database message with the selects of its child tables: each row
 * becomes an element of the table's name holding its columns (an element per column, named by the
 * column's attribute name) and then the elements of the child rows that join to it.
 */
public class PollingStatement extends SimpleSQLStatement {

	/**
	 * Built recursively in the constructor, one per child select, with the same declarations and
	 * namespaces.
	 */
	private final List<PollingStatement>	children = new ArrayList<PollingStatement>();

	public PollingStatement(Channel channel, SQLSelectStatement statement, List<Parameter> declarations,
			List<NamespaceDeclaration> namespaces) {
		super(channel, statement, declarations, namespaces);
		for (SQLSelectStatement child : statement.getChildStatements()) {
			children.add(new PollingStatement(channel, child, declarations, namespaces));
		}
	}

	@Override
	public void prepareStatement(QueryContext context) throws SQLException, EpiBaseException {
		// The parent and then all children are prepared on the same connection. buildMessage needs
		// the children's prepared statements.
		super.prepareStatement(context);
		for (PollingStatement child : children) {
			child.prepareStatement(context);
		}
	}

	/**
	 * @return the rows of the select
	 */
	public ResultSet checkDataAvailable(QueryContext context) throws SQLException, EpiBaseException {
		// The caller owns the returned rows and must close them.
		return getResults(context);
	}

	/**
	 * Writes the element of the current row and the elements of its child rows.
	 * 
	 * @param namespace the namespace of the elements
	 * @param definition the database message (the statement holds what is needed of it)
	 * @param variables the variables of the run
	 * @param row the rows, at the current one
	 * @param metaData the columns of the rows
	 * @param constructor builds the message
	 */
	public void buildMessage(String namespace, DatabaseMessageDefinition definition, VariableContainer variables,
			ResultSet row, ResultSetMetaData metaData, MessageConstructor constructor) throws SQLException, EpiBaseException {
		// The constructor only takes select statements, so this cast holds.
		SQLSelectStatement select = (SQLSelectStatement) statement;
		constructor.createElement(new QName(namespace, select.getIntoName()), null);
		List<ColumnDefinition> columns = select.getColumns();
		// Without column definitions (select *) the elements take the result's column labels and
		// the values stay as JDBC returns them.
		if (columns == null) {
			for (int column = 1; column <= metaData.getColumnCount(); column++) {
				constructor.addSimpleElement(new QName(namespace, metaData.getColumnLabel(column)), row.getObject(column));
			}
		} else {
			for (int column = 0; column < columns.size(); column++) {
				// Definition i reads result column i+1; JDBC columns count from 1. Non-null values
				// are cast to the definition's column type.
				Object value = row.getObject(column + 1);
				ColumnDefinition definitionOfColumn = columns.get(column);
				if (value != null && definitionOfColumn.getColumnType() != null) {
					value = definitionOfColumn.getColumnType().cast(value);
				}
				constructor.addSimpleElement(new QName(namespace, definitionOfColumn.getAttributeName()), value);
			}
		}
		for (PollingStatement child : children) {
			// Binds the child's parameters, joins included, against this parent row. The child
			// select therefore runs once per parent row.
			child.bind(variables, row);
			ResultSet childRows = child.prepared.executeQuery();
			try {
				while (childRows.next()) {
					child.buildMessage(namespace, definition, variables, childRows, childRows.getMetaData(), constructor);
				}
			} finally {
				// Child rows are closed even when building fails.
				ResourceHelper.close(childRows);
			}
		}
		// Closes the row's element after its columns and all child rows, so child elements nest
		// inside it.
		constructor.closeElement();
	}

	@Override
	public void releaseResources() {
		// Releases the whole tree of selects.
		super.releaseResources();
		for (PollingStatement child : children) {
			child.releaseResources();
		}
	}
}

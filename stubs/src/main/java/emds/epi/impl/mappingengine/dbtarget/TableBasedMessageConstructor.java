// Stand-in for the platform's emds.epi.impl.mappingengine.dbtarget.TableBasedMessageConstructor: a
// message constructor that writes the elements it is given as table rows. Each element below the
// (implicit) root is a row of the table its type names, its simple children the row's columns; the
// row is inserted when its first child row starts or when it is closed.
package emds.epi.impl.mappingengine.dbtarget;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class TableBasedMessageConstructor implements MessageConstructor {

	private static class Row {

		final TableConfigurationMap.Table table;
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		boolean written;

		Row(TableConfigurationMap.Table table) {
			this.table = table;
		}
	}

	private final TableConfigurationMap tables;
	private final Deque<Row> rows = new ArrayDeque<Row>();
	private Connection connection;

	public TableBasedMessageConstructor(TableConfigurationMap tables) {
		this.tables = tables;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public void setNamespaceContext(BasicNamespaceContext namespaces) {
	}

	@Override
	public void createElement(QName name, String keyName) throws EpiBaseException {
		Row parent = rows.peek();
		TableConfigurationMap.Table table = parent == null ? tables.getRootTable(name.getLocalPart())
				: parent.table.children.get(name.getLocalPart());
		if (table == null)
			throw new ConfigurationException("no table for element " + name.getLocalPart());
		if (parent != null)
			write(parent);
		rows.push(new Row(table));
	}

	@Override
	public void addSimpleElement(QName name, Object value) throws EpiBaseException {
		Row row = rows.peek();
		String column = row == null ? null : row.table.columns.get(name.getLocalPart());
		if (column == null)
			throw new ConfigurationException("no column for element " + name.getLocalPart());
		row.values.put(column, value);
	}

	@Override
	public void addContent(Object value) throws EpiBaseException {
	}

	@Override
	public void setAttribute(String name, Object value) throws EpiBaseException {
	}

	@Override
	public void closeElement() throws EpiBaseException {
		write(rows.pop());
	}

	private void write(Row row) throws EpiBaseException {
		if (row.written)
			return;
		row.written = true;
		StringBuilder columns = new StringBuilder();
		StringBuilder parameters = new StringBuilder();
		for (String column : row.values.keySet()) {
			columns.append(columns.length() > 0 ? ", " : "").append('"').append(column).append('"');
			parameters.append(parameters.length() > 0 ? ", ?" : "?");
		}
		String schema = tables.getSchema();
		String sql = "insert into " + (schema != null ? schema + "." : "") + '"' + row.table.name + "\" (" + columns
				+ ") values (" + parameters + ")";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			int index = 1;
			for (Map.Entry<String, Object> value : row.values.entrySet()) {
				Integer type = row.table.types.get(value.getKey());
				if (value.getValue() == null)
					statement.setNull(index++, type != null ? type : Types.VARCHAR);
				else
					statement.setObject(index++, value.getValue());
			}
			statement.executeUpdate();
		}
		catch (SQLException e) {
			throw new TechnicalException(sql + ": " + e.getMessage(), e, true);
		}
	}

	@Override
	public Message getMessage() {
		return null;
	}

	@Override
	public void close() throws EpiBaseException {
		rows.clear();
	}
}

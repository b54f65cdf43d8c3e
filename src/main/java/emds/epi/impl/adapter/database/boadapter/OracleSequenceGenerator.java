/*
 * Produces integer keys by selecting NEXTVAL of an Oracle sequence from DUAL. init builds the
 * query text once and passes on to aquireResources, which prepares the query on its first
 * connection argument and keeps that connection. newId runs the query and then commits on the kept
 * connection. releaseResources closes the statement but keeps the stored connection.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.DBInfo;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ID generator which gets values from an ORACLE sequence.
 */
public class OracleSequenceGenerator implements IdGenerator {
	/**
	 * Name of the sequence that is queried; no shown code assigns another value.
	 */
	private String sequencename = "ORCH_SEQUENCE";
	private String selectString;
	private Connection connection;
	private PreparedStatement selectStatement = null;

	/**
	 * Default constructor.
	 */
	public OracleSequenceGenerator() {
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.adapter.database.boadapter.IdGenerator#init(java.sql.Connection, java.sql.Connection, java.lang.String, emds.epi.impl.adapter.database.DBInfo, java.lang.String, java.lang.String)
	 */
	@Override
	public void init(Connection configConnection, Connection targetConnection, String schemaName, DBInfo targetInfo, String tablename, String autoColumnName) throws SQLException, EpiBaseException {
		if (selectStatement != null) {
			return;
		}

		selectString = "select " + sequencename + ".NEXTVAL" + " FROM DUAL";

		aquireResources(configConnection, targetConnection);
	}


	/* (non-Javadoc)
	 * @see emds.epi.impl.adapter.database.boadapter.IdGenerator#aquireResources(java.sql.Connection, java.sql.Connection)
	 */
	@Override
	public void aquireResources(Connection connection, Connection targetConnection) throws SQLException {
		if (selectStatement == null) {
			// Prepared on the first argument, which init fills with the configuration connection
			// rather than the target connection.
			selectStatement = connection.prepareStatement(selectString);
		}
		this.connection = connection;
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.adapter.database.boadapter.IdGenerator#newId()
	 */
	@Override
	public int newId() throws SQLException {
		int value = 0;

		ResultSet resultSet = selectStatement.executeQuery();
		if (resultSet.next()) {
			value = resultSet.getInt(1);
		}
		resultSet.close();

		// Each fetch commits on the stored connection, so any other pending work on that
		// connection is committed along with it.
		connection.commit();

		// Unlike MaxIdGenerator, the fetched value is returned unchanged; an empty result gives 0.
		return value;
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.adapter.database.boadapter.IdGenerator#releaseResources()
	 */
	@Override
	public void releaseResources() {
		if (selectStatement != null) {
			ResourceHelper.close(selectStatement);
			selectStatement = null;
		}
	}

}

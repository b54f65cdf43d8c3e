/*
 * Runs a parameterised select on the source connection and executes a command list once for each
 * returned row. prepare prepares the statement and the body once. setArguments binds named
 * parameters and shares the argument container with the body. execute copies each row's columns
 * into variables named by inputNames, runs the body, and commits every commitMaxCount rows. SQL
 * errors are logged and rolled back, and are rethrown only outside verify mode; reset forces the
 * next prepare to rebuild the statement.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Loop.java
 * <p>
 * This command executes a query and processes the returned rows.
 */
  
public class Loop extends Executable {

	private static String className = Loop.class.getName();

	// attributes
	private Connection sourceCon;

	private PreparedStatement selectStatement;

	private String selectString;

	/**
	 * SQL text that is logged and prepared.
	 */
	private String parsedString;

	/**
	 * Guards prepare; cleared by reset.
	 */
	private boolean statementPrepared;

	/**
	 * Variables that receive the result columns by position, the first name taking column 1.
	 */
	private ArrayList<String> inputNames;

	/**
	 * Variables bound to the select's placeholders in order.
	 */
	private ArrayList<String> parameterNames;

	private Commandlist body;

	/**
	 * Container shared with the body; execute writes each row's values into it.
	 */
	private VariableContainer arguments;

	/**
	 * Rows processed since the last setArguments, returned by execute and reported by
	 * addStateInfo.
	 */
	private int iterCount;

	/**
	 * Rows between commits; zero or less disables intermediate commits.
	 */
	private int commitMaxCount;

	private int commitIterCount;

	/**
	 * Declares parameters and row inputs as variables, then lets the body declare its own.
	 */
	public void parseVariables() {
		for (String parameterName: parameterNames) {
			m_mapper.declareVariable(parameterName);
		}
		for (String inputName: inputNames) {
		    m_mapper.declareVariable(inputName);
	    }
		body.parseVariables();
	}

	public void addReferencedScripts(List<String> scriptNames) {
		body.addReferencedScripts(scriptNames);
	}

	public Loop(String filename, DBMapper owner, 
			String selectString, String parsedString,
			ArrayList<String> inputNames, ArrayList<String> parameterNames,
			Commandlist body, int commitMaxCount) {
		super(filename, owner);

		this.selectString = selectString;
		this.parsedString = parsedString;
		this.inputNames = inputNames;
		this.parameterNames = parameterNames;
		statementPrepared = false;
		this.body = body;
		iterCount=0;
		commitIterCount = 0;
		this.commitMaxCount = commitMaxCount;
	}

	public String getIdent() {
		return "Loop " + getName();
	}

	protected void setLogLevel(Level logLevel) {
		super.setLogLevel(logLevel);
		body.setLogLevel(logLevel);
	}

	public void addStateInfo(int state, AdapterDetailList stateProperties) {
		body.addStateInfo(state, stateProperties);
		if (iterCount > 0) {
			stateProperties.addAdapterDetail("Info", "number of iterations", iterCount);
		}
	}

	/**
	 * Applies this command's log level to the config logger and restores it in finally. An SQL
	 * failure rolls back; SQL and runtime failures are both rethrown as ConfigurationException,
	 * and statementPrepared stays false so a retry is possible.
	 */
	public void prepare() throws EpiBaseException {
		if (statementPrepared) {
			return;
		}
		Level oldLogLevel = configLogger.getLevel();
		configLogger.setLevel(m_currentLogLevel);
		configLogger.entering(className, "prepare");

		try {
			sourceCon = m_mapper.getSourceCon();

			configLogger.info(parsedString);
			selectStatement = sourceCon.prepareStatement(parsedString);

			body.prepare();

			statementPrepared = true;
		} catch (SQLException sqle) {
			String errorMessage = m_mapper.getSQLErrorMessage(sqle);
			execLogger.severe(errorMessage);
			m_mapper.tryRollback();
			throw new ConfigurationException(errorMessage);
		} catch (RuntimeException e) {
			String errorMessage = e.toString();
			execLogger.severe(errorMessage);
			throw new ConfigurationException(errorMessage);
		} finally {
			configLogger.exiting(className, "prepare");
			configLogger.setLevel(oldLogLevel);
		}
	}

	/**
	 * Needs prepare first, since it binds on selectStatement. A missing value binds as a VARCHAR
	 * null. With null arguments nothing is bound, and a fresh LocalVars keeps body variables
	 * local.
	 */
	public void setArguments(VariableContainer arguments) throws TechnicalException {
		iterCount = 0;
		commitIterCount = 0;
		try {
			int parCnt = parameterNames.size();
			
			for (int i=0; i<parCnt; i++) {
				String parameterName = parameterNames.get(i);
				Object value = null;
				if (arguments != null) {
					value = arguments.getVariable(parameterName);
					if (value == null) {
						selectStatement.setNull(i+1, Types.VARCHAR);
					}
					else {
						selectStatement.setObject(i + 1, value);
					}
				}
			}
		} catch (SQLException sqle) {
			String errorMessage = m_mapper.getSQLErrorMessage(sqle);
			execLogger.severe(errorMessage);
			m_mapper.tryRollback();
			if (!m_mapper.verifyMode)
				throw new TechnicalException(errorMessage, false);
		}
		if (arguments == null) {
			// allow to mark loop body variables as local
			arguments = new LocalVars();
		}
		this.arguments = arguments;
		body.setArguments(arguments);
	}

	public int execute() throws TechnicalException {
		ResultSet resultSet = null;
		String name;
		Object value;
		Level oldLogLevel = execLogger.getLevel();
		execLogger.setLevel(m_currentLogLevel);
		execLogger.entering(className, "execute");
		try {
			resultSet = selectStatement.executeQuery();
			int inputCnt = inputNames.size();
			 ResultSetMetaData metaData = resultSet.getMetaData(); 
			 int columnType;
			 // Column types are read once from the metadata, not per row.
			 int[] columnTypes = new int[inputCnt];
			 for (int i=0; i<inputCnt; i++) {
				  columnType = metaData.getColumnType(i+1);
				  columnTypes[i] = columnType;
			 }
			while (resultSet.next()) {
				for (int i = 0; i < inputCnt; i++) {
					name = inputNames.get(i);
					value = resultSet.getObject(i + 1);
					columnType = columnTypes[i];
					// CHAR columns are right-trimmed before being stored as variables.
					if (columnType == Types.CHAR) {
						String strValue=(String) value;
						value = MappingFunctions.rtrim(strValue);
					}
					arguments.setVariable(name, value);
				}
				body.execute();
				iterCount++;
				commitIterCount++;
				// With commitMaxCount 100 and 250 rows, commits follow rows 100 and 200; the last
				// 50 rows are left uncommitted for the caller.
				if (commitMaxCount > 0 && commitIterCount >= commitMaxCount) {
					m_mapper.tryCommit();
					commitIterCount = 0;
				}	
			}
			resultSet.close();
		} catch (SQLException sqle) {
			String errorMessage = m_mapper.getSQLErrorMessage(sqle);
			execLogger.severe(errorMessage);
			m_mapper.tryRollback();
			if (!m_mapper.verifyMode)
				throw new TechnicalException(errorMessage, false);
		} finally {
			ResourceHelper.close(resultSet);
			execLogger.exiting(className, "execute");
			execLogger.setLevel(oldLogLevel);
		}

		// Also returned after an SQL error swallowed in verify mode, counting only the rows
		// finished before it.
		return iterCount;
	}

	protected void finalize() throws Throwable {
		release();
	}

	/**
	 * Close errors are ignored so that reset always runs.
	 */
	public void release() {
		try {
			if (selectStatement != null)
				selectStatement.close();
		} catch (SQLException e) {
		}
		reset();
	}
	
	/**
	 * Clears the prepared state down through the body; the statement reference is dropped without
	 * being closed.
	 */
	public void reset() {
		body.reset();
		statementPrepared = false;
		selectStatement = null;
	}
}

/*
 * Sets up change auditing against a Valuemation database and creates history loggers for each
 * table. initialize checks the config connection for the AMT_GENERICBO table, records whether NULL
 * and the empty string differ (they do on databases other than Oracle), and creates a
 * change-number generator over AMT_AUDITEDCHG.CHGNUMBER. getTracerForTableMapping then looks up,
 * once per table name, whether auditing is enabled and which attributes are audited, builds a
 * ValuemationHistoryLogger with its own insert statement and caches it. The loggers call back into
 * getInsertStatement and getNextChangeNumber, and releaseResources closes every cached logger and
 * the generator.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Context for comparing data against the valuemation history.
 */
public class ValuemationHistoryFactory implements DataTraceFactory {
	private static Logger logger = Logger.getLogger("emds.runtime.dbtarget");

	/**
	 * Supplies the CHGNUMBER of every history row; it is null until initialize succeeds and again
	 * after releaseResources.
	 */
	private IdGenerator changeNumberGenerator;
	private boolean nullDiffersFromEmptyString;
	private String dbSchemaName;
	private Connection configConnection;
	private Connection targetConnection;
	/**
	 * Cache of loggers by table name; only tables with active auditing are stored, so any other
	 * table is queried again on each request.
	 */
	private Map<String, ValuemationHistoryLogger> historyLoggers = new HashMap<String, ValuemationHistoryLogger>();

	/**
	 * Initialize context for fetching comparison data.
	 * @param dbTargConn
	 * @param configConnection
	 * @return false if this is no valuemation database or initialization failed
	 */
	public boolean initialize(DBConnection dbTargConn, Connection configConnection) {
		// Oracle stores empty strings as NULL, so only on other databases is a change between NULL
		// and the empty string treated as a difference.
		this.nullDiffersFromEmptyString = ! dbTargConn.isDBType("Oracle");
		this.dbSchemaName = dbTargConn.getSchemaName();
		this.configConnection = configConnection;
		// Checked before the target connection is stored, so on a non-Valuemation database
		// targetConnection stays unset and no generator is created.
		if (!checkValuemation()) {
			return false;
		}
		this.targetConnection = dbTargConn.getJdbcConnection();
		try {
			// Any exception while creating or initializing the generator is logged and reported as
			// false rather than thrown.
			GeneratorFactory factory = GeneratorFactory.getInstance(VmHighestKeyGeneratorFactory.class);
			this.changeNumberGenerator = factory.makeGenerator();
			this.changeNumberGenerator.init(configConnection, this.targetConnection, this.dbSchemaName, dbTargConn, "AMT_AUDITEDCHG", "CHGNUMBER");
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "failed to initialize valuemation history", e);
			return false;
		}
	}

	public void releaseResources() {
		for (ValuemationHistoryLogger writer : historyLoggers.values()) {
			writer.releaseResources();
		}
		historyLoggers.clear();
		if (changeNumberGenerator != null) {
			changeNumberGenerator.releaseResources();
			changeNumberGenerator = null;
		}
	}

	/**
	 * Check whether this is a valuemation database.
	 * @return true for valuemation databases.
	 */
	private boolean checkValuemation() {
		try {
			// A table named AMT_GENERICBO in the configured schema, seen over the config
			// connection, marks a Valuemation database; a metadata error also counts as not
			// Valuemation.
			ResultSet tables = configConnection.getMetaData().getTables(null, dbSchemaName, "AMT_GENERICBO", null);
			boolean isValuemation = tables.next();
			tables.close();
			return isValuemation;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Retrieve the next change number from the change number generator.
	 * @return the new value
	 * @throws SQLException
	 */
	public int getNextChangeNumber() throws SQLException, EpiBaseException {
		// Requires a successful initialize; after releaseResources the generator is null.
		return this.changeNumberGenerator.newId();
	}

	/**
	 * Construct SQL INSERT query for inserting into the bank-specific
	 * valuemation history table.
	 * @param bankId
	 * @param boTypeName
	 * @return
	 * @throws SQLException
	 */
	public PreparedStatement getInsertStatement(int bankId, String boTypeName) throws SQLException {

		StringBuilder buffer = new StringBuilder(200);
		buffer.append("insert into ");
		buffer.append(this.dbSchemaName);
		buffer.append(".AMT_AUDITEDCHG");
		// The bank id is zero-padded to two digits to form the table name: bank 3 gives
		// AMT_AUDITEDCHG03 and bank 12 gives AMT_AUDITEDCHG12, while three-digit ids are appended
		// as they are.
		if (bankId < 10) {
			buffer.append('0');
		}
		buffer.append(bankId);
		buffer.append("(BOTYPE_NAME, BO_ID, BO_MONIKER_BEGIN, CLIENT, ATTR_NAME, VALUE_OLD, VALUE_NEW, CHGTYPE, CHGUSER, CHGNUMBER)");
		buffer.append("values('");
		// escape quotes inside the SQL string literal
		buffer.append(boTypeName == null ? null : boTypeName.replace("'", "''"));
		// The BO type name is fixed as a literal, so each statement serves one BO type, and the
		// nine placeholders fill the remaining columns in order; a null name is appended as the
		// text null.
		buffer.append("', ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		String insertText = buffer.toString();

		logger.info(insertText);

		// Prepared on the target connection, so history rows go to the target database while the
		// audit lookups use the config connection.
		return this.targetConnection.prepareStatement(insertText);
	}

	/**
	 * Construct history logger for a certain target database table. This is
	 * configured to log the attributes returned by getHistoryAttributes.
	 * @param tablename the name of the target DB table
	 * @return new ValuemationHistoryLogger instance, or null if auditing is not active for the table
	 * @throws SQLException
	 */
	private ValuemationHistoryLogger getHistoryLogger(String tablename) throws SQLException {
		ValuemationHistoryLogger historyWriter = null;

		StringBuilder buffer = new StringBuilder(200);
		buffer.append("select bo.GENERICBO_ID, bo.BONAME");
		buffer.append(", ctrl.ENABLE_AUDIT, ctrl.HISTORYBANK_ID from ");
		buffer.append(this.dbSchemaName);
		buffer.append(".AMT_GENERICBO bo, ");
		buffer.append(this.dbSchemaName);
		buffer.append(".AMT_AUDITBOCTRL ctrl");
		// Because of the join with AMT_AUDITBOCTRL, a BO without a control row is reported as not
		// configured; only the first matching row is read.
		buffer.append(" where bo.TABLENAME = ? and ctrl.GENERICBO_ID = bo.GENERICBO_ID");
		String selectText = buffer.toString();

		logger.info(selectText);

		PreparedStatement lookupBO = this.configConnection.prepareStatement(selectText);
		try {
			lookupBO.setString(1, tablename);
			ResultSet resultSet = lookupBO.executeQuery();
			if (resultSet.next()) {
				// Columns are read by position: 1 GENERICBO_ID, 2 BONAME, 3 ENABLE_AUDIT, 4
				// HISTORYBANK_ID.
				String enableAudit = resultSet.getString(3);
				// A NULL ENABLE_AUDIT counts as disabled.
				if ("Y".equalsIgnoreCase(enableAudit)) {
					int boTypeId = resultSet.getInt(1);
					String boTypeName = resultSet.getString(2);
					int bankId = resultSet.getInt(4);
					Set<String> historyAttrs = getHistoryAttributes(boTypeId);
					// A table with auditing enabled but no currently valid audited attributes gets
					// no logger.
					if (!historyAttrs.isEmpty()) {
						historyWriter = new ValuemationHistoryLogger(this, this.nullDiffersFromEmptyString, boTypeId, boTypeName, bankId, historyAttrs);
					} else {
						logger.config("no audited attributes for table " + tablename);
					}
				} else {
					logger.config("audit disabled for table " + tablename);
				}
			} else {
				logger.config("auditing not configured for table " + tablename);
			}
			resultSet.close();
		} finally {
			// Closing in finally releases the statement even when the query fails.
			lookupBO.close();
		}

		return historyWriter;
	}

	private Set<String> getHistoryAttributes(int boTypeId) throws SQLException {
		Set<String> historyAttributes = new HashSet<String>();

		StringBuilder buffer = new StringBuilder(200);
		buffer.append("select ctrl.ENABLE_AUDIT, map.ATTRIBUTENAME, map.COLUMNNAME, per.VALIDFROM, per.VALIDTO from ");
		buffer.append(this.dbSchemaName);
		buffer.append(".AMT_ATTRCOLMAP map, ");
		buffer.append(this.dbSchemaName);
		buffer.append(".AMT_AUDITATTRCTRL ctrl, ");
		buffer.append(this.dbSchemaName);
		buffer.append(".AMT_AUDITATTRPER per");
		// Joins the attribute-to-column mapping, the audit control of each attribute and its
		// validity periods; an attribute with several valid period rows is still stored once,
		// because the result is a set.
		buffer.append(" where map.GENERICBO_ID = ? and ctrl.GENERICBO_ID = map.GENERICBO_ID and ctrl.ATTRCOLMAP_ID = map.ATTRCOLMAP_ID and ctrl.AUDITATTRCTRL_ID = per.AUDITATTRCTRL_ID");
		String selectAttrText = buffer.toString();

		logger.info(selectAttrText);

		PreparedStatement selectAttrStatement = this.configConnection.prepareStatement(selectAttrText);
		try {
			selectAttrStatement.setInt(1, boTypeId);
			ResultSet resultSet = selectAttrStatement.executeQuery();
			while (resultSet.next()) {
				String enableAudit = resultSet.getString(1);
				// A NULL ENABLE_AUDIT counts as disabled.
				if ("Y".equalsIgnoreCase(enableAudit)) {
					Date validFrom = resultSet.getDate(4);
					Date validTo = resultSet.getDate(5);
					java.util.Date now = new java.util.Date();
					// An attribute counts only inside its validity window: VALIDFROM must be set
					// and before now, and VALIDTO must be NULL or after now. A period from
					// yesterday to tomorrow qualifies; one starting tomorrow does not.
					if ((validTo == null || validTo.after(now)) && validFrom != null && validFrom.before(now)) {
						// The audited name is ATTRIBUTENAME, not COLUMNNAME; the logger matches it
						// against the compared attribute names.
						String attrName = resultSet.getString(2);
						historyAttributes.add(attrName);
					}
				}
			}
			resultSet.close();
		} finally {
			selectAttrStatement.close();
		}

		return historyAttributes;
	}

	@Override
	public DataTracer getTracerForTableMapping(TableMapping tableMapping) throws EpiBaseException {
		String tableName = tableMapping.getTableName();
		// A cache hit avoids repeating the control-table queries for the same table.
		ValuemationHistoryLogger historyLogger = historyLoggers.get(tableName);
		if (historyLogger == null) {
			try {
				historyLogger = getHistoryLogger(tableName);
			} catch (SQLException e) {
				logger.log(Level.WARNING, "failed to get history information", e);
			}
			if (historyLogger != null) {
				try {
					historyLogger.initAttributes(tableMapping);
				} catch (EpiBaseException e) {
					historyLogger.releaseResources();
					throw e;
				}
				historyLoggers.put(tableName, historyLogger);
			}
		}
		// Null means no history tracing for this table.
		return historyLogger;
	}
}

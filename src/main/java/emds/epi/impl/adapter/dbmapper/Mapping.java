package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.type.ColumnType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.NamingException;

/**
 * class for the mapping between a source (database) table and an ATS table
 */
public class Mapping extends Executable {

    private static String className = Mapping.class.getName();
    private String sourceTableName;
    private String sourceContext;
    private String sourcePath;
    private String sourceFilter;

    /*
     * LDAP query control variables
     */
    String strSearchScope = "flat";
    int maxLDAPRecordCount = 0;
    String ldapDerefLinkFlag = null;
    int ldapPageSize = -1;

    private HashMap<String, ColumnType> destColumnTypes;
    private String destTableName; // name of the ATS table
    private String[] keyColumns; // list of key columns
    private List<ColumnMapping> columnMappings;
    private String[] orderColumns; // list of map-by columns
    private String orderText;
    private VariableContainer varset;
    boolean varChanged = false;
    private DataSource m_dataSource;
    private KeyGenerator keyGenerator;
    private boolean destIsPrepared;
    private PreparedStatement updateStatement;
    private PreparedStatement insertStatement;
    private PreparedStatement targetSelectStatement;
    boolean insertMode; // insert into ATS table regardless of keys
    boolean updateOnlyMode; // only update (no insert) into ATS table
    boolean deleteMode; // no insert. delete if key is found
    boolean bSelectTarget; // read existing record from target

    // log level used if an update finds no record in update-only mode
    Level logIfUpdateFails;

    private transient boolean targetRecordExists; // set after pre-reading target
    private transient boolean logTargetValues = false;

    private String lookupStatementText; // SQL query to select the loaded keys
    private PreparedStatement updateStatement2;
    boolean hasSplitValues = false;
    private HashMap<List<Object>, Object> keyMap = null; // key values -> record ID
    private String idColumnName = null; // ID column name if key to be loaded
    private int m_errorCount = 0;
    private int m_maxErrorCount = 2;
    private int m_commitMaxCount = 14;
    private int commitRecordCount = 0; // commit after every m_commitMaxCount
                                       // step
    private int logStepCount = 100; // log every 100's transfer
    private int logRecordCount = 0; // log every logStepCount step
    private int totalInsertCount = 0;
    private int totalUpdateCount = 0;
    private Date startTime = null;
    private boolean hasBeenExecuted = false;
    private String destSchemaName;
    private Connection destCon; // db connection to the target DB

    private static final String vmClient = "01"; // client id written to the history

    private History history;
    private boolean writeHistory = false;

    private String[] auditColumns;
    private ColumnMapping idMapping = null;
    private ColumnMapping chgUserMapping = null;
    private boolean primaryKeyIsIntegral;

    private static final String lineseparator = "\n";

    /** constructor
     *
     * @param filename the source XML file
     * @param owner the DBMapper adapter
     * @param sourceTableName name of the source for db2 tables
     * @param sourceContext    name of the source for LDAP
     * @param sourcePath name of the source for XML files
     * @param destTableName name of the target table in ATS
     */
    public Mapping(String filename, DBMapper owner, String sourceTableName,
            String sourceContext, String sourcePath, String destTableName) {
        super(filename, owner);
        this.sourceTableName = sourceTableName;
        this.sourceContext = sourceContext;
        this.sourcePath = sourcePath;
        destSchemaName = owner.getDestSchemaName();
        this.destTableName = destTableName;
        destColumnTypes = new HashMap<String, ColumnType>();
        // The default key generator works on the ID column of the target table; named sequences
        // are provided by the mapper instead.
        keyGenerator = new USUKeyGenerator(owner, destSchemaName, destTableName,
                "ID", 50);
        columnMappings = new ArrayList<ColumnMapping>(60);
        destIsPrepared = false;
        insertMode = false;
        updateOnlyMode = false;
        deleteMode = false;
        bSelectTarget = false;
        logIfUpdateFails = Level.FINE;
    }

    /**
     * test if the array of column names matches the set key column names
     *
     * @param columnNames
     *            array of default key column names
     * @return true if the keys match
     */
    public final boolean hasKeyColumns(String[] columnNames) {
        return Arrays.equals(columnNames, keyColumns);
    }

    /**
     * test if the key columns of two mappings match
     *
     * @param other
     *            another mapping
     * @return true if all key columns match
     */
    public final boolean hasSameKeyColumns(Mapping other) {
        return other.hasKeyColumns(keyColumns);
    }

    /**
     * @see emds.epi.impl.adapter.dbmapper.Executable#getIdent()
     */
    @Override
    public String getIdent() {
        return "Mapping " + getName();
    }

    /**
     * test if data have been transfered
     *
     * @return true if data have been transfered
     */
    boolean transfered() {
        return hasBeenExecuted;
    }

    /**
     * get the total number of inserted and updated records
     *
     * @return the total number of inserted and updated  records
     */
    public int getTotalTransfers() {
        return totalInsertCount + totalUpdateCount;
    }

    /**
     * @see emds.epi.impl.adapter.dbmapper.Executable#addStateInfo(int,
     *      AdapterDetailList)
     */
    @Override
    public void addStateInfo(int state, AdapterDetailList stateProperties) {
        super.addStateInfo(state, stateProperties);
        // States 1 and 4 mean the run has not completed, so counts and throughput are left out.
        if (state == 1 || state == 4) {
            return; // don't write record count information if not completed
        }
        if (totalInsertCount > 0) {
            stateProperties.addAdapterDetail("Info", "records inserted",
                    totalInsertCount);
        }
        if (totalUpdateCount > 0) {
            String key = deleteMode ? "records deleted" : "records updated";
            stateProperties.addAdapterDetail("Info", key, totalUpdateCount);
        }

        int anzahl = getTotalTransfers();
        if (anzahl > 0) {
            Date endTime = new Date();
            // Throughput is records per elapsed second, for example 5000 records in 2.5 s gives
            // 2000 records/second. It is skipped when no time has elapsed, to avoid dividing by
            // zero.
            long dauer = endTime.getTime() - startTime.getTime();
            float seconds = (float) dauer / (float) 1000.0;
            if (seconds > 0.0) {
                float total = (float) anzahl;
                StringBuilder messageBuffer = new StringBuilder(100);
                messageBuffer.append(Math.round(total / seconds));
                messageBuffer.append(" records/second.");
                String msg = messageBuffer.toString();
                stateProperties.addAdapterDetail("Info", "performance", msg);
            }
        }
        if (m_errorCount > 0) {
            stateProperties.addAdapterDetail(LocalizedStringRepository.get("description.error"),
                    "number of errors",
                    m_errorCount);
        }
    }

    private void logErrors() {
        if (m_errorCount > 0) {
            StringBuilder messageBuffer = new StringBuilder(200);
            messageBuffer.append(' ');
            messageBuffer.append(m_errorCount);
            messageBuffer.append(" errors.");
            String text = messageBuffer.toString();
            execLogger.info(text);
        }

        for (ColumnMapping columnMapping : columnMappings) {
            columnMapping.logErrors();
        }
    }

    private void logProgress() {
        StringBuilder text = new StringBuilder(200);
        if (totalInsertCount > 0) {
            text.append(totalInsertCount);
            text.append(" new records inserted. ");
        }
        if (totalUpdateCount > 0) {
            text.append(totalUpdateCount);
            if (deleteMode) {
                text.append(" records deleted.");
            } else {
                text.append(" records updated.");
            }
        }
        if (text.length() > 0) {
            String message = text.toString();
            int total = totalInsertCount + totalUpdateCount;
            // Above 1000 records only every thousandth count is logged, and above 10000 only every
            // ten-thousandth, to limit log volume on large runs.
            if (total > 10000) {
                if (total % 10000 > 0) { // log every 10000's record
                    return;
                }
            } else if (total > 1000) {
                if (total % 1000 > 0) { // log every 1000's record
                    return;
                }
            }
            execLogger.fine(message);
        }
    }

    /**
     * test if commit is necessary
     *
     * @throws SQLException
     */
    private void testCommit() throws SQLException {
        // Progress logging and intermediate commits count separately. Commits happen only if the
        // mapper allows them; with the default of 14 every 14th write is committed.
        logRecordCount++;
        if (logRecordCount >= logStepCount) {
            logProgress();
            logRecordCount = 0;
        }
        if (m_mapper.allowesIntermediateCommits()) {
            commitRecordCount++;
            if (commitRecordCount >= m_commitMaxCount) {
                destCon.commit();
                commitRecordCount = 0;
            }
        }
    }

    /**
     * test if commit is necessary after updating a record in the ATS table
     *
     * @throws SQLException
     */
    private void recordUpdated() throws SQLException {
        totalUpdateCount++;
        testCommit();
    }

    /**
     * test if commit is necessary afters sucessfully inserting a record into
     * the ATS table
     *
     * @throws SQLException
     */
    private void recordInserted() throws SQLException {
        totalInsertCount++;
        testCommit();
    }

    /**
     * test if the mapping is correct
     *
     * @param keyColumnCount number of mapped key columns
     * @param destColumnCount number of mapped columns
     * @return error message or null
     */
    public String testValidity(int keyColumnCount, int destColumnCount) {
        if (keyColumns == null) // no key columns declared?
        {
            // Without key columns a record cannot be matched, so only insert mode is valid, and a
            // key map is impossible because it is indexed by key values.
            if (!insertMode || hasKeyMap()) // accept only if all records are inserted
                return "No KEYCOLUMNS defined";
        } else if (keyColumnCount < keyColumns.length) {
            return "unmapped or unknown key column";
        } else if (keyColumnCount == destColumnCount && updateOnlyMode) {
            return "All columns are key columns, thus update mode is not possible";
        }
        return null;
    }

    /**
     * test if a forign ID should be determined while loading dest records
     *
     * @return true if a foreign ID must be determined
     */
    public final boolean hasKeyMap() {
        return keyMap != null;
    }

    /**
     * get the key map
     *
     * @return the list of keys that have been loaded so far
     */
    public final Map<List<Object>, Object> getKeyMap() {
        return keyMap;
    }

    /**
     * creates a ID lookup table if this mapping
     *
     * @param idColumnName
     *            name of forign ID column
     * @param initialCapacity
     * 			  initial capacity of the keyMap HashMap
     */
    final void createLookupTable(String idColumnName, int initialCapacity) {
        this.idColumnName = idColumnName;
        keyMap = new HashMap<List<Object>, Object>(initialCapacity);
    }

    public String getDestTableName() {
        return destTableName;
    }

    /**
     * set maximum error count before rejecting mapping
     *
     * @param maxErrorCount
     *            maximum allowed number of errors
     */
    void setMaxErrorCount(int maxErrorCount) {
        m_maxErrorCount = maxErrorCount;
    }

    /**
     * set maximum commit count before doing an intermediate commit
     *
     * @param commitMaxCount
     *            max. number of records before doing a commit
     */
    void setCommitMaxCount(int commitMaxCount) {
        m_commitMaxCount = commitMaxCount;
    }

    /**
     * set step after which a log entry is written
     *
     * @param logStepCount after which a log entry is written
     */
    void setLogStepCount(int logStepCount) {
        this.logStepCount = logStepCount;
    }

    public KeyGenerator getGenerator(String sequenceName) {
        if (sequenceName == null) {
            return keyGenerator;
        }

        return m_mapper.getGenerator(sequenceName, destSchemaName);
    }

    /**
     * create the data source for the configured source type
     *
     * @throws ConfigurationException
     */
    void setSourceConnection() throws ConfigurationException {
        // Later configured sources replace earlier ones: a message path wins over LDAP, and LDAP
        // over a table.
        if (sourceTableName != null) {
            if (!m_mapper.hasDBSource()) {
                DBMapper.configError("no database connection configured!");
            }
            m_dataSource = new DBDataSource(m_mapper, sourceTableName,
                    orderColumns, orderText);
        }
        if (sourceContext != null) {
            m_dataSource = new LDAPDataSource(m_mapper, sourceContext,
                    strSearchScope, maxLDAPRecordCount, ldapDerefLinkFlag,
                    ldapPageSize);
        }
        if (sourcePath != null) {
            m_dataSource = new MessageSource(m_mapper, "MSG", sourcePath);
        }
    }

    /**
     * replace the variable names in a string expression by their values
     *
     * @param sourceExpr a string expression with variables
     * @param arguments container with argument values
     * @return the expression with variable replaced by their values
     * @throws TechnicalException
     */
    static String replaceArgs(String sourceExpr, VariableContainer arguments)
            throws TechnicalException {
        if (sourceExpr == null) {
            return null;
        }
        if (arguments == null || sourceExpr.length() == 0) {
            return sourceExpr;
        }
        StringBuilder resultBuffer = new StringBuilder(200);
        int sourceFilterLen = sourceExpr.length();
        int startPos = 0;
        // Variables are written as $(name). A '$' that is not followed by '(' is kept in the text.
        // A trailing '$' stops the scan and is dropped, because startPos was already moved past
        // the text before it.
        for (int i = 0; i < sourceFilterLen; i++) {
            if (sourceExpr.charAt(i) == '$') // found variable
            {
                if (i > startPos) {
                    resultBuffer.append(sourceExpr.substring(startPos, i));
                }
                if (++i >= sourceFilterLen) {
                    startPos = i;
                    break;
                }
                if (sourceExpr.charAt(i) == '(') // found full variable name
                {
                    i++;
                    // read variable name til ')'
                    StringBuilder text = new StringBuilder(30);
                    while (i < sourceFilterLen) {
                        char c = sourceExpr.charAt(i++);
                        if (c == ')') {
                            break;
                        }
                        text.append(c);
                    }
                    // Skips past the closing parenthesis; an unterminated "$(name" consumes the
                    // rest of the expression as the name.
                    startPos = i;

                    // replace by expression value
                    if (text.length() != 0 && arguments != null) {
                        String key = text.toString();
                        Object value = arguments.getVariable(key);
                        // test if variable or pool parameter
                        if (value == null) {
                            // A null value is accepted only if the name exists as a property; any
                            // other unknown name is a configuration error.
                            if (!arguments.getProperties().containsKey(key)) {
                                // must be a pool parameter, otherwise
                                throw new TechnicalException(
                                        LocalizedStringRepository.get("exception.unknown_variable_{0}",
                                                new Object[] { key }), false);
                            }
                            // pool parameter present but null
                            // exit immediately if first expression is empty
                            if (resultBuffer.length() == 0) {
                                return null;
                            }
                            continue;
                        }
                        resultBuffer.append(value);
                    }
                } else {
                    // Steps back so the next copy starts at the character after the '$'. The '$'
                    // itself was already excluded from the copied text.
                    startPos = i - 1; // adjust 'startPos' if no full
                                      // variable syntax
                }
            }
        }
        if (startPos < sourceFilterLen) {
            resultBuffer.append(sourceExpr.substring(startPos));
        }
        return resultBuffer.toString();
    }

    /**
     * create JDBC prepared statement classes for prefetching and caching the
     * mapping data
     *
     * @throws EpiBaseException
     * @throws SQLException
     */
    private void prepareDestination() throws EpiBaseException, SQLException {
        destCon = m_mapper.getDestCon();
        if (keyMap != null) // get record ID for each foreign key?
        {
            String text = "prepare key load for table " + destTableName;
            configLogger.info(text);

            // build statement text
            StringBuilder lookupText = new StringBuilder(200);
            lookupText.append("select ");
            lookupText.append(idColumnName);
            for (int i = 0; i < keyColumns.length; i++) {
                lookupText.append(", ");
                String keyColumn = keyColumns[i];
                lookupText.append(keyColumn);
            }
            lookupText.append(" from ");
            lookupText.append(destSchemaName);
            lookupText.append('.');
            lookupText.append(destTableName);
            lookupStatementText = lookupText.toString();
        }
        if (writeHistory && history == null) {
            history = m_mapper.createHistory(destTableName);
        }
        if (history != null) {
            history.prepare();
            bSelectTarget = true; // record must be read before updating
        }
        String text = "prepare statements for table " + destTableName;
        configLogger.info(text);

        StringBuilder updateText = new StringBuilder(500);
        StringBuilder whereText = new StringBuilder(200);
        StringBuilder selectText = new StringBuilder(300);

        // build prepared statement text for update
        if (deleteMode) {
            updateText.append("delete from ");
        } else {
            updateText.append("update ");
        }
        updateText.append(destSchemaName);
        updateText.append('.');
        updateText.append(destTableName);
        if (!deleteMode) {
            updateText.append(" set ");
        }
        whereText.append(" where ");
        selectText.append("select ");

        boolean updateArgWritten = false;
        boolean keyAppended = false;
        boolean selectArgWritten = false;
        for (ColumnMapping columnMapping : columnMappings) {
            if (columnMapping.destIsKey) // build 'where' part of update
            // statement
            {
                if (columnMapping.appendKeyNameAndExpr(whereText, keyAppended)) {
                    keyAppended = true;
                }
            } else {
                if (history != null) {
                    columnMapping.prepareForHistory(history);
                }
                if (columnMapping.appendDestColName(selectText,
                        selectArgWritten)) {
                    selectArgWritten = true;
                }
                if (deleteMode || !columnMapping.targetIsColumn()) {
                    continue;
                }
                if (columnMapping.appendDestNameAndExpr(updateText,
                        updateArgWritten)) {
                    updateArgWritten = true;
                }
            }
        }

        // A table with no updatable column and no explicit mode has nothing to update, so every
        // record is inserted instead. Target selection is turned on so a restarted run can detect
        // rows that already exist.
        if (!updateArgWritten && !deleteMode && !insertMode && !updateOnlyMode) {
            // no updatable column for an empty target table:
            // switch to insertNew mode automatically
            insertMode = true;
            bSelectTarget = true; // record may already exist if run is restarted
            configLogger.warning("set MODE to insertNew for " + getIdent());
        }

        // The update statement is the update (or delete) text followed by the key where clause; it
        // is built only when updates are possible, so updateStatement stays null in insert mode.
        if (!insertMode) // no update before insert?
        {
            updateText.append(whereText);
            String updateString = updateText.toString();
            configLogger.info(updateString);
            updateStatement = destCon.prepareStatement(updateString);
        }

        // Insert columns are collected in a second pass because the first pass builds the where
        // and set parts, which exclude keys or non-columns differently.
        if (!updateOnlyMode && !deleteMode) // no insert if only update allowed
        {
            // statement if target record is not found
            StringBuilder insertText = new StringBuilder(500);
            insertText.append("insert into ");
            insertText.append(destSchemaName);
            insertText.append('.');
            insertText.append(destTableName);

            insertText.append('(');
            // args part of the insert statement
            StringBuilder valuesText = new StringBuilder(200);
            valuesText.append(") values (");
            updateArgWritten = false;

            // now scan list again to complete insert statement text
            for (ColumnMapping columnMapping : columnMappings) {
                if (!columnMapping.targetIsColumn()) // insert value only if
                // column
                {
                    continue;
                }
                updateArgWritten = columnMapping.appendInsertName(insertText,
                        valuesText, updateArgWritten);
            }
            insertText.append(valuesText);
            insertText.append(')');

            String insertString = insertText.toString();
            configLogger.info(insertString);
            insertStatement = destCon.prepareStatement(insertString);
        }

        // select existing record from table if update is required and not
        // inhibited
        if (bSelectTarget) {
            // The select list has no non-key columns when every mapped column is a key; a constant
            // keeps the statement valid so that only existence is tested.
            if (!selectArgWritten) // must select at least one field
            {
                selectText.append("1");
            }
            selectText.append(" from ");
            selectText.append(destSchemaName);
            selectText.append('.');
            selectText.append(destTableName);
            selectText.append(whereText);
            String targetSelectString = selectText.toString();

            configLogger.info(targetSelectString);
            targetSelectStatement = destCon.prepareStatement(targetSelectString);
        }

        // Column types are read only once per mapping; after a reset they remain cached and
        // metadata is not queried again.
        if (destColumnTypes.isEmpty())  {
            // get metadata; for DB2 and SAS databases the column
            // information is read by column index instead of by name
            DatabaseMetaData destMeta = destCon.getMetaData();
            String databaseProductName = destMeta.getDatabaseProductName();
            configLogger.finest("target database product name is " +
                  databaseProductName);
            // For DB2 and SAS the metadata columns are read by position (4 name, 5 type, 6 type
            // name, 9 scale, 11 nullable), the positions defined for DatabaseMetaData.getColumns.
            boolean useColumnIndex =  databaseProductName.indexOf("DB2") >= 0
                  || databaseProductName.indexOf("SAS") >= 0;
            configLogger.fine("get column types for target table " + destTableName);

            ResultSet columnInfo = destMeta.getColumns(null, destSchemaName,
                    destTableName, null);

            // collect the types of all target columns
            while (columnInfo.next()) {
                String columnName = useColumnIndex ?
                      columnInfo.getString(4) : columnInfo.getString("COLUMN_NAME");
                int columnType = useColumnIndex ?
                      columnInfo.getInt(5) :  columnInfo.getInt("DATA_TYPE");
                String typeName = useColumnIndex ? columnInfo.getString(6) :
                      columnInfo.getString("TYPE_NAME");
                int columnScale = useColumnIndex ? columnInfo.getInt(9) :
                      columnInfo.getInt("DECIMAL_DIGITS");
                int nullable = useColumnIndex ? columnInfo.getInt(11) :
                      columnInfo.getInt("NULLABLE");
                // A NULLABLE value of 1 means nulls are allowed; the "unknown" value is treated as
                // not nullable.
                boolean allowsNulls = nullable == 1;
                destColumnTypes.put(columnName, new ColumnType(typeName,
                        columnType, columnScale, allowsNulls));
            }
            columnInfo.close();

            if (history != null) {
                // get primary key: the history requires it
                ResultSet primaryKey = destMeta.getPrimaryKeys(null,
                        destSchemaName, destTableName);

                int colcnt = 0;
                String pkColumnName = null;
                while (primaryKey.next()) {
                    pkColumnName = useColumnIndex ? primaryKey.getString(4) : primaryKey.getString("COLUMN_NAME");
                    ++colcnt;
                }
                primaryKey.close();
                ColumnType columnType = null;
                // History needs exactly one primary key column; a composite key or a table with no
                // key leaves columnType null and raises a configuration error.
                if (colcnt == 1) // require primary key with 1 column
                {
                    columnType = destColumnTypes.get(pkColumnName);
                }
                if (columnType == null) {
                    DBMapper.configError( "history requires single column primary key");
                }
                primaryKeyIsIntegral = columnType.isIntegral();
                // if primary key mapping and USERCHG mapping found
                for (ColumnMapping columnMapping : columnMappings) {
                    if (columnMapping.targetIsColumn()) {
                        String destColumnName = columnMapping
                                .getDestColumnName();
                        if (pkColumnName.equals(destColumnName)) {
                            idMapping = columnMapping;
                        } else if ("USERCHG".equals(destColumnName)) {
                            chgUserMapping = columnMapping;
                        }
                    }
                }
                // check if found
                if (idMapping == null) {
                    DBMapper.configError("history requires mapping to " + pkColumnName);
                }
                if (chgUserMapping == null) {
                    DBMapper.configError("history requires mapping to USERCHG");
                }
            }
        }

        // create missing column error message
        if (destColumnTypes.isEmpty()) {
            StringBuilder message = new StringBuilder(200);
            message.append("no column info found for ");
            message.append(destSchemaName);
            message.append('.');
            message.append(destTableName);
            String msg = message.toString();
            configLogger.severe(msg);
            m_mapper.tryRollback(); // ignore errors
            throw new ConfigurationException(msg);
        }
        // check if all columns are known
        StringBuilder missingDestColumnNames = null;
        // Each target column must be present in the metadata types; all unknown names are
        // collected into one message, e.g. "missing column A, B in target table".
        for (ColumnMapping columnMapping : columnMappings) {
            if (!columnMapping.targetIsColumn() || columnMapping
                    .setDestColumnType(destColumnTypes)) {
                continue;
            }
            // invalid field
            String missingColumnName = columnMapping.getDestColumnName();

            if (missingDestColumnNames == null) {
                missingDestColumnNames = new StringBuilder(200);
                missingDestColumnNames.append("missing column ");
            } else {
                missingDestColumnNames.append(", ");
            }
            missingDestColumnNames.append(missingColumnName);
        }
        if (missingDestColumnNames != null) {
            missingDestColumnNames.append(" in target table");
            String errorMessage = missingDestColumnNames.toString();
            configLogger.severe(errorMessage);
            m_mapper.tryRollback(); // ignore errors
            throw new ConfigurationException(errorMessage);
        }
        // Set only at the end, so a failed preparation is repeated on the next prepare call.
        destIsPrepared = true;
    }

    /**
     * sets the filter expression for the source
     */
    public void setFilter(String filter) {
        sourceFilter = filter;
    }

    /**
     * declares the variables used in the filter expression and in the
     * column mappings
     */
    @Override
    public void parseVariables() {
        if (sourcePath != null) {
            m_mapper.declareVariable("MSG", PropertyTypes.MESSAGE,
                    Parameter.UsagePattern.INPUT);
        }

        parseVariables(sourceFilter, m_mapper);
        for (ColumnMapping mapping : columnMappings) {
            mapping.parseVariables(m_mapper);
        }
    }

    /**
     * Uses the same $(name) syntax as replaceArgs so that every variable it substitutes is
     * declared beforehand; an empty "$()" declares nothing.
     */
    public static void parseVariables(String exprText, DBMapper mapper) {
        if (exprText == null) {
            return;
        }
        int textLen = exprText.length();
        for (int i = 0; i < textLen; i++) {
            if (exprText.charAt(i) == '$') // variable found
            {
                if (++i >= textLen) {
                    return;
                }
                if (exprText.charAt(i) == '(') // full variable name?
                {
                    i++;
                    StringBuilder text = new StringBuilder(30);
                    while (i < textLen) {
                        char c = exprText.charAt(i++);
                        if (c == ')') {
                            break;
                        }
                        text.append(c);
                    }
                    if (text.length() != 0) {
                        String varname = text.toString();
                        mapper.declareVariable(varname);
                    }
                }
            }
        }
    }

    /**
     * VariableValueSetter: Sets a new variable set to build the filter.
     *
     * @param arguments
     *            structure holding the variable values that are dynamically
     *            replaced in the filter expression
     */
    @Override
    public void setArguments(VariableContainer arguments)
            throws TechnicalException {
        // New arguments invalidate the earlier run, and loaded keys may depend on the old
        // variables, so both are reset.
        hasBeenExecuted = false;
        // no records loaded yet if running with updated variable
        // and the keys that have been loaded are now invalid
        if (keyMap != null) {
            keyMap.clear();
        }
        varset = arguments;
        if (arguments == null) {
            // use an empty variable set if none is passed
            varset = new LocalVars();
        }
        varChanged = true;
        // The raw arguments are passed on, not the empty substitute, so the data source sees null
        // when no variables are given.
        m_dataSource.setFilter(columnMappings, sourceFilter, arguments);
    }

    /**
     * prepare the target statements, the column mappings and the data source
     *
     * @throws EpiBaseException
     */
    @Override
    public void prepare() throws EpiBaseException {
        Level oldLogLevel = configLogger.getLevel();
        configLogger.setLevel(m_currentLogLevel);
        configLogger.entering(className, "prepare");
        try {
            if (!destIsPrepared) {
                prepareDestination();
            }
            for (ColumnMapping columnMapping : columnMappings) {
                columnMapping.prepare();
            }
            // The commit ends the transaction opened by the metadata reads, so their locks are not
            // held during the transfer.
            destCon.commit(); // reset meta data read locks
            // set and prepare read statement for source data
            m_dataSource.prepare(columnMappings);
            String text = "mapping for " + destTableName +
                    " successfully prepared.";
            configLogger.info(text);
        } catch (SQLException sqle) {
            String errorMessage = m_mapper.getSQLErrorMessage(sqle);
            configLogger.severe(errorMessage);
            m_mapper.tryRollback(); // ignore errors

            // do not cancel if doing a verification
            if (!m_mapper.verifyMode) {
                throw new ConfigurationException(errorMessage);
            }
        } catch (NamingException ne) {
            String errorMessage = ne.getMessage();
            configLogger.severe(errorMessage);
            throw new ConfigurationException(errorMessage);
        } catch (RuntimeException e) {
            String errorMessage = e.getMessage();
            configLogger.severe(errorMessage);
            throw new ConfigurationException(errorMessage, e);
        } finally {
            configLogger.exiting(className, "prepare");
            configLogger.setLevel(oldLogLevel);
        }
    }

    /**
     * gets the ATS schema name
     *
     * @return the ATS schema name
     */
    public String getDestSchemaName() {
        return destSchemaName;
    }

    /**
     * gets the source schema name
     *
     * @return the source schema name
     */
    public String getSourceSchemaName() {
        return m_mapper.getSourceSchemaName();
    }

    /**
     * create a prepared statement for source or substitution
     *
     * @param lookupSource
     *  true if the source schema is to be used, otherwise the dest schema
     * @param query
     *  the query for the prepared statement
     *
     * @return the prepared statement
     * @throws EpiBaseException
     * @throws SQLException
     */
    PreparedStatement prepareStatement(boolean lookupSource, String query)
            throws EpiBaseException, SQLException {
        if (lookupSource) {
            Connection con = m_mapper.getSourceCon();
            return con.prepareStatement(query);
        }

        return destCon.prepareStatement(query);
    }

    /**
     * logs the key values
     */
    private void logKeys(Level traceLevel, String message) {
        // Skipped when the level is below the current threshold, so the key text is not built
        // needlessly.
        if (traceLevel.intValue() < m_currentLogLevel.intValue()) {
            return;
        }

        StringBuilder text = new StringBuilder(400);
        if (message != null) {
            text.append(message);
            text.append(": ");
        }
        for (ColumnMapping columnMapping : columnMappings) {
            if (columnMapping.destIsKey) {
                text.append(" ");
                columnMapping.appendColumnNameAndValue(text, true,
                        logTargetValues);
            }
        }
        String line = text.toString();
        execLogger.log(traceLevel, line);
    }

    /**
     * create detailed error message preceeded by SQL data
     *
     * @param errorMessage  detail information about SQL errors
     * @param inserted true if insert was attempted
     */
    private void logErrorMessage(String errorMessage, boolean inserted) {
        StringBuilder text = new StringBuilder(1000);
        text.append(getIdent());
        text.append(lineseparator);
        text.append(errorMessage);
        text.append(lineseparator);
        text.append(inserted ? "insert:" : "update:");
        text.append(lineseparator);
        StringBuilder columnNameAndValue = new StringBuilder(100);
        columnNameAndValue.append("    ");
        for (ColumnMapping columnMapping : columnMappings) {
            // Keeps the four-space indent prefix and discards the previous column's text.
            columnNameAndValue.setLength(4);
            if (columnMapping.appendColumnNameAndValue(columnNameAndValue,
                    inserted, logTargetValues)) {
                text.append(columnNameAndValue);
                text.append(lineseparator);
            }
        }
        execLogger.severe(text.toString());
    }

    /**
     * skip the mapping; keys are still loaded if required
     */
    @Override
    public void skip() {
        hasBeenExecuted = true;
        // A skipped mapping still fills the key map, so dependent mappings can resolve foreign
        // keys.
        if (keyMap != null && m_mapper.isRunning()) {
            loadKeys();
        }
    }

    /**
     * fetch next values from source table for dynamic variables
     *
     * @return true if next values were found
     */
    private boolean fetchNextValues() throws TechnicalException {
        // Returns true while at least one column still has an iterated value; this drives the
        // inner loop for split values.
        boolean foundNextValue = false;
        for (ColumnMapping columnMapping : columnMappings) {
            if (varChanged) {
                columnMapping.setArguments(varset);
            }
            if (columnMapping.fetchNextValue()) {
                foundNextValue = true;
            }
        }
        varChanged = false;
        if (!foundNextValue) {
            return false;
        }
        logKeys(Level.FINER, null);
        return true;
    }

    /**
     * fetch first values from source table
     */
    private boolean fetchFirstValues() throws Exception {
        boolean validKey = true;
        for (ColumnMapping columnMapping : columnMappings) {
            if (varChanged) {
                columnMapping.setArguments(varset);
            }
            boolean validValue = columnMapping.fetchValue(m_dataSource);
            // Only invalid key values reject the row; an invalid non-key value is transferred as
            // read.
            if (columnMapping.destIsKey && !validValue) {
                validKey = false;
            }
            // In this mode a valid source value mapped to a variable updates the variable set at
            // once, so that mappings later in the list see it in the same row.
            if (m_mapper.isConrad && validValue && columnMapping.targetIsVar()
                    && columnMapping.assignSourceValue(varset)) {
                varChanged = true;
            }
        }
        varChanged = false;
        if (!validKey) {
            String errorMessage = "Invalid keys";
            m_mapper.setLastError(errorMessage);
            logErrorMessage("Invalid keys", false);
        } else {
            logKeys(Level.FINER, null);
        }
        return validKey;
    }

    /**
     * check of key values in source and destination table match
     *
     * @return true if the keys have a different value
     */
    private boolean keyHasChanged() {
        for (ColumnMapping columnMapping : columnMappings) {
            if (columnMapping.destIsKey && columnMapping.valueHasChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * pre-select existing target record if required
     *
     * @return true if target record was found
     * @throws SQLException
     */
    private boolean initTargetRecord() throws SQLException {
        // With target selection, key parameters come from the current source values, and the
        // non-key target values are read from the result row in select-list order. Columns that do
        // not take a select position do not advance the counter.
        if (bSelectTarget) // select existing record from table if required
        {
            int columnIndex = 1; // prepared statement parameter counter
            // then build selection statement
            for (ColumnMapping columnMapping : columnMappings) {
                if (columnMapping.destIsKey) {
                    columnMapping.setTargetValueFromSource();
                    if (columnMapping.setUpdateValue(targetSelectStatement,
                            columnIndex)) {
                        ++columnIndex;
                    }
                }
            }
            execLogger.finest(LocalizedStringRepository
                    .get("description.select_target"));
            ResultSet resultSet = targetSelectStatement.executeQuery();
            boolean found = resultSet.next();
            // read the current target values of the non-key columns
            int comparePosition = 1;
            for (ColumnMapping columnMapping : columnMappings) {
                if (columnMapping.destIsKey) {
                    continue;
                }
                if (found) {
                    if (columnMapping.initTargetValue(resultSet,
                            comparePosition)) {
                        ++comparePosition;
                    }
                } else {
                    columnMapping.initTargetValue();
                }
            }
            return found;
        }
        // set target values to null
        for (ColumnMapping columnMapping : columnMappings) {
            columnMapping.initTargetValue();
        }
        // Without a pre-read the record is assumed to exist (update first) unless in insert mode,
        // where it is always inserted.
        return !insertMode; // if table not selected
    }

    /**
     * initialize the target values with the current source values
     */
    private void setTargetValuesFromSource() {
        for (ColumnMapping columnMapping : columnMappings) {
            if (history != null) {
                columnMapping.recordValues(history);
            }
            // When the target was pre-read, the key target values were already set from the source
            // in initTargetRecord, so only non-key columns are copied here.
            if (!bSelectTarget || !columnMapping.destIsKey) {
                columnMapping.setTargetValueFromSource();
            }
            // Assigning a target variable may change values used by other mappings, so varChanged
            // makes them pick up the new set on the next fetch.
            if (columnMapping.targetIsVar()) {
                if (columnMapping.assignValue(varset)) {
                    varChanged = true;
                }
            }
        }
    }

    /**
     * insert/update the target table if required
     *
     * @throws MappingException
     */
    private void transferRecord() throws MappingException {
        ColumnMapping columnMapping = null; // for error message reference
        try {
            logTargetValues = true;
            // Update is tried first for a record believed to exist; if zero rows are affected the
            // flag is cleared so the insert branch below runs for the same record. Insert mode
            // always skips the update.
            if (targetRecordExists && !insertMode) {
                // update existing record
                int updatePosition = 1; // prepared statement parameter
                                        // counter
                if (!deleteMode) {
                    for (Iterator<ColumnMapping> iterator = columnMappings
                            .iterator(); iterator.hasNext();) {
                        columnMapping = iterator.next();
                        if (!columnMapping.destIsKey
                                && columnMapping.targetIsColumn()
                                && columnMapping.setUpdateValue(updateStatement,
                                        updatePosition))
                            ++updatePosition;
                    }
                }

                // set key values in the specified order
                for (Iterator<ColumnMapping> iterator = columnMappings
                        .iterator(); iterator.hasNext();) {
                    columnMapping = iterator.next();
                    if (columnMapping.destIsKey
                            && columnMapping.setUpdateValue(updateStatement,
                                    updatePosition)) {
                        ++updatePosition;
                    }
                }
                // Cleared so that a runtime error during execution is not reported against the
                // last bound column.
                columnMapping = null; // no field reference in target update
                                      // error

                if (deleteMode) {
                    execLogger.finest("delete target");
                } else {
                    execLogger.finest("update target");
                }

                // Zero rows affected means the key is not in the target. In update-only mode this
                // is only logged at logIfUpdateFails level; otherwise it falls through to an
                // insert.
                if (updateStatement.executeUpdate() == 0) {
                    if (updateOnlyMode) {
                        logKeys(logIfUpdateFails, "no record found in "
                                + destTableName);
                    }
                    targetRecordExists = false;
                } else {
                    recordUpdated();
                }
            }

            if (!targetRecordExists && !updateOnlyMode && !deleteMode) {
                int insertPosition = 1; // prepared statement parameter
                // counter
                for (Iterator<ColumnMapping> iterator = columnMappings
                        .iterator(); iterator.hasNext();) {
                    columnMapping = iterator.next();
                    if (!columnMapping.targetIsColumn()) {
                        continue;
                    }
                    if (columnMapping.setInsertValue(insertStatement,
                            insertPosition)) {
                        ++insertPosition;
                    }
                }
                columnMapping = null; // no field reference in insert error

                execLogger.finest("insert into target");
                insertStatement.executeUpdate();
                recordInserted();
            }

            if (history != null) { // record updates
                String chgUser = chgUserMapping.getTargetStringValue();
                if (primaryKeyIsIntegral) {
                    int boId = idMapping.getTargetIntValue();
                    // record only if ID has a value
                    // ignore ID < 0: detection of invalid key value
                    if (boId >= 0) {
                        if (deleteMode) {
                            history.writeDelete(vmClient, chgUser, boId);
                        } else {
                            history.writeChanges(vmClient, chgUser, boId,
                                    !targetRecordExists);
                        }
                    }
                } else {
                    String boId = idMapping.getTargetStringValue();
                    if (boId != null) {
                        if (deleteMode) {
                            history.writeDelete(vmClient, chgUser, boId);
                        } else {
                            history.writeChanges(vmClient, chgUser, boId,
                                    !targetRecordExists);
                        }
                    }
                }
            }
        } catch (SQLException sqle) {
            String errorMessage = m_mapper.getSQLErrorMessage(sqle);
            logErrorMessage(errorMessage, !targetRecordExists);
            // SQL errors are counted and the record is skipped until the count exceeds
            // m_maxErrorCount; with the default of 2 the third error aborts the mapping. Runtime
            // errors abort at once.
            if (++m_errorCount > m_maxErrorCount) {
                throw new MappingException("Last error: " + errorMessage);
            }
            // ignore error and continue
        } catch (RuntimeException e) {
            StringBuilder errorMessage = new StringBuilder(
                    LocalizedStringRepository.get("exception.error_while_updating_"));
            if (columnMapping != null) {
                columnMapping.appendColumnNameAndValue(errorMessage,
                        !targetRecordExists, logTargetValues);
            } else {
                errorMessage.append("values");
            }
            throw new MappingException(errorMessage.toString(), e);
        } finally {
            // Always reset, even on failure, so later key logging does not show stale target
            // values and history changes do not carry over to the next record.
            logTargetValues = false;
            if (history != null) {
                history.clearChanges(); // clear changed values
            }
        }
    }

    /**
     * transfer the values from source to target table. Target values must
     * include the key values.
     */
    private void updateValues() throws MappingException, SQLException {
        // write the previous record to the target table if there are no
        // key columns or if the keys have changed
        if (keyColumns == null || keyHasChanged()) {
            transferRecord();
            targetRecordExists = initTargetRecord();
        }
        setTargetValuesFromSource();
    }

    /**
     * execute the mapping
     *
     * @return total number inserts and updates performed
     * @throws TechnicalException
     */
    @Override
    public int execute() throws TechnicalException {
        Level oldLogLevel = execLogger.getLevel();
        execLogger.setLevel(m_currentLogLevel);
        execLogger.entering(className, "execute");
        String text = "transfer data for table " + destTableName;
        execLogger.info(text);
        boolean sourceOpen = false;
        try {
            startTime = new Date();
            m_dataSource.open();
            sourceOpen = true;
            logRecordCount = 0;
            commitRecordCount = 0;
            totalInsertCount = 0;
            totalUpdateCount = 0;
            m_errorCount = 0;

            // reset the target variables
            for (ColumnMapping columnMapping : columnMappings) {
                if (columnMapping.targetIsVar()) {
                    String destVarName = columnMapping.getDestVarName();
                    varset.setVariable(destVarName, null);
                }
            }
            varChanged = true;

            if (m_dataSource.next()) // got first source record?
            {
                logTargetValues = false;
                execLogger.finest("got source record");
                // The first source row with valid keys seeds the pending target record; rows whose
                // key mapping fails are skipped, and if none is valid the source is closed and
                // zero is returned without any transfer.
                while (!fetchFirstValues()) // invalid keys?
                {
                    if (!m_dataSource.next()) {
                        sourceOpen = false;
                        m_dataSource.close();
                        return 0; // no valid key found
                    }
                    execLogger.finest("got source record");
                }
                // The target record is pre-read for the first keys before the source values are
                // copied in, so the comparison and update logic sees the stored values rather than
                // the new ones.
                targetRecordExists = initTargetRecord();
                setTargetValuesFromSource();

                if (hasSplitValues) {
                    // get all records of variable iterators except the last
                    // one
                    while (fetchNextValues()) {
                        updateValues();
                    }
                }

                // Records are written lazily: a source row only updates the pending target values,
                // and the previous record is transferred when the keys change (or always, when
                // there are no key columns). Stopping the mapper ends the loop early, but the
                // pending record is still written below.
                while (m_dataSource.next() && m_mapper.isRunning()) {
                    execLogger.finest("got source record");
                    if (!fetchFirstValues()) // invalid keys?
                    {
                        continue;
                    }
                    updateValues();
                    if (!hasSplitValues) {
                        continue;
                    }

                    // get all records of variable iterators except the last
                    // one whenever there's a new master record
                    while (fetchNextValues()) {
                        updateValues();
                    }
                }
                // write last record if any have been read
                transferRecord();
            }
            sourceOpen = false;
            m_dataSource.close();
            logProgress();
            logStatistics("records", "mapped", startTime, getTotalTransfers());
            logErrors();

            // Keys are loaded only after the target is written, so the lookup sees the newly
            // inserted records.
            if (keyMap != null && m_mapper.isRunning()) {
                loadKeys();
            }
            hasBeenExecuted = true;
            return getTotalTransfers();
        } catch (MappingException me) {
            logProgress();
            String errorMessage = me.getMessage();
            m_mapper.setLastError(errorMessage);
            logErrorMessage(errorMessage, !targetRecordExists);
            m_mapper.tryRollback(); // ignore errors

            throw new TechnicalException(errorMessage, false);
        } catch (SQLException sqle) {
            String errorMessage = m_mapper.getSQLErrorMessage(sqle);
            logProgress();
            execLogger.severe(errorMessage);
            m_mapper.tryRollback(); // ignore errors

            throw new TechnicalException(errorMessage, sqle, false);
        } catch (InvocationTargetException ite) {
            Throwable theCause = ite.getCause();
            String errorMessage = "error in java invocation: "
                    + theCause.toString();
            m_mapper.setLastError(errorMessage);
            execLogger.severe(errorMessage);

            throw new TechnicalException(errorMessage, theCause, false);
        } catch (Exception e) {
            String errorMessage = e.toString();
            m_mapper.setLastError(errorMessage);
            execLogger.severe(errorMessage);

            throw new TechnicalException(errorMessage, e, false);
        } finally {
            if (sourceOpen) {
                try {
                    m_dataSource.close();
                } catch (Exception e) {
                    // ignore errors, the transfer has failed already
                }
            }
            execLogger.exiting(className, "execute");
            execLogger.setLevel(oldLogLevel);
        }
    }

    /**
     * reset the source schema, clear the variable iterators
     */
    @Override
    public void reset() {
        destIsPrepared = false;
        ResourceHelper.close(updateStatement);
        ResourceHelper.close(insertStatement);
        ResourceHelper.close(updateStatement2);
        ResourceHelper.close(targetSelectStatement);
        updateStatement = null;
        insertStatement = null;
        updateStatement2 = null;
        targetSelectStatement = null;
        keyGenerator.reset();
        if (history != null) {
            history.reset();
        }

        for (ColumnMapping columnMapping : columnMappings) {
            columnMapping.resetDest();
        }

        m_dataSource.reset();
        for (ColumnMapping columnMapping : columnMappings) {
            columnMapping.resetSource();
        }
    }

    /**
     * release the mapping by closing JDBC prepared statements and resetting all
     * mapping variables and prefetched values
     */
    @Override
    public void release() {
        if (m_dataSource != null) {
            m_dataSource.release();
        }

        try {
            if (insertStatement != null) {
                insertStatement.close();
            }
            if (updateStatement != null) {
                updateStatement.close();
            }
            if (updateStatement2 != null) {
                updateStatement2.close();
            }
            if (targetSelectStatement != null) {
                targetSelectStatement.close();
            }
            if (history != null) {
                history.release();
            }
        } catch (SQLException sqle) {
            String errorMessage = sqle.toString();
            execLogger.severe(errorMessage);
        }
        destIsPrepared = false;
        insertStatement = null;
        updateStatement = null;
        updateStatement2 = null;
        targetSelectStatement = null;
    }

    /**
     * forces that the release() method is called before
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        release();
    }

    /**
     * load keys from destination table (for resolving foreign keys)
     *
     * @return true if data could be loaded
     */
    public boolean loadKeys() {
        execLogger.entering(className, "loadKeys");
        String text = "load keys for table " + destTableName;
        execLogger.info(text);
        execLogger.info(lookupStatementText);
        Statement query = null;
        try {
            Date loadStartTime = new Date();
            query = destCon.createStatement();
            ResultSet keysResultSet = query.executeQuery(lookupStatementText);
            ResultSetMetaData metadata = keysResultSet.getMetaData();

            while (keysResultSet.next()) {
                Object foreignID = keysResultSet.getObject(1);
                int keyLen = keyColumns.length;
                ArrayList<Object> keys = new ArrayList<Object>(keyLen);
                for (int i = 0; i < keyLen; i++) {
                    // Column 1 is the ID; key values follow from column 2 in keyColumns order,
                    // matching the lookup select built in prepareDestination.
                    int index = i + 2;

                    Object key = keysResultSet.getObject(index);
                    int columnType = metadata.getColumnType(index);
                    // CHAR values are right-trimmed so that padded values match the unpadded
                    // source keys used in lookups.
                    if (columnType == java.sql.Types.CHAR && key != null) {
                        String strKey = (String) key;
                        key = MappingFunctions.rtrim(strKey);
                    }
                    keys.add(key);
                }
                keyMap.put(keys, foreignID);
            }
            keysResultSet.close();
            query.close();

            logStatistics("keys", "loaded", loadStartTime, keyMap.size());
            return true;
        } catch (SQLException sqle) {
            String errorMessage = m_mapper.getSQLErrorMessage(sqle);
            execLogger.severe(errorMessage);
            // On failure the map is dropped, so hasKeyMap reports false afterwards.
            keyMap = null;
        } finally {
            ResourceHelper.close(query);
            execLogger.exiting(className, "loadKeys");
        }
        return false;
    }

    /**
     * save distint field names of target mappings as key columns
     *
     * @param keys list of key column names
     */
    void setKeyColumns(String keys) {
        keyColumns = keys.split(",");
        for (int i = 0; i < keyColumns.length; i++) {
            String keyColumn = keyColumns[i];
            keyColumns[i] = keyColumn.trim();
        }
    }

    /**
     * save distint field names of target mappings as audit columns
     *
     * @param columnNames list of audit column names
     */
    void setAuditColumns(String columnNames) {
        auditColumns = columnNames.split(",");
        for (int i = 0; i < auditColumns.length; i++) {
            String auditColumn = auditColumns[i];
            auditColumns[i] = auditColumn.trim();
        }
        // write history for inserted, updated and deleted entries
        writeHistory = true;
    }

    /**
     * save order columns
     *
     * @param columns list of order columns
     * @return false if a column specification is invalid
     */
    boolean setOrderColumns(String[] columns) {
        StringBuilder buffer = new StringBuilder();
        orderColumns = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String columnName = columns[i].trim();
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(columnName);
            int colen = columnName.length();
            if (colen == 0)
                return false;
            int spaceIdx = columnName.indexOf(' ');
            if (spaceIdx > 0) {
                int descIdx = columnName.indexOf("DESC", spaceIdx + 1);
                // A suffix is accepted only if it ends the string: "NAME DESC" yields NAME, while
                // "NAME X" is rejected. The full text including the direction goes into orderText.
                if (descIdx + 4 == colen) {
                   columnName = columnName.substring(0, spaceIdx);
                } else {
                    int ascIdx = columnName.indexOf("ASC", spaceIdx + 1);
                    if (ascIdx + 3 == colen) {
                        columnName = columnName.substring(0, spaceIdx);
                    } else {
                        return false; // neither 'DESC' nor 'ASC' at the end
                    }
                }
            }
            orderColumns[i] = columnName;
        }
        orderText = buffer.toString();
        return true;
    }

    /**
     * add a ColumnMapping object to this mapping
     *
     * @param columnMapping
     *            object of the new mapping
     */
    void addColumnMapping(ColumnMapping columnMapping) throws ConfigurationException {
        String destColumnName = columnMapping.getDestColumnName();
        // Key and audit flags are decided when a mapping is added, so setKeyColumns and
        // setAuditColumns must be called before addColumnMapping.
        if (keyColumns != null) {
            // test if column belongs to key
            for (int i = 0; i < keyColumns.length; i++) {
                String keyColumn = keyColumns[i];
                if (keyColumn.equals(destColumnName)) {
                    columnMapping.destIsKey = true;
                    break;
                }
            }
        }
        if (auditColumns != null) {
            for (int i = 0; i < auditColumns.length; i++) {
                String auditColumn = auditColumns[i];
                if (auditColumn.equals(destColumnName)) {
                    columnMapping.setAudit();
                    break;
                }
            }
        }
        columnMappings.add(columnMapping);
    }
}

/*
 * Holds a list of parameterised SQL statements, prepares them on one connection and runs them in
 * order with values from a variable container. addStatement collects the statements and gives each
 * distinct parameter name one slot. setArguments fills argumentValues slot by slot. prepare builds
 * the PreparedStatements once. execute binds and runs them pairwise with the parsed statements,
 * and release closes them. reset forgets the prepared statements so that the next prepare builds
 * them again.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class SQLScript extends Executable {

  private static String className = SQLScript.class.getName();
  private boolean useSource;

  private Connection connection;
  /**
   * Distinct parameter names across all statements. A name's index here is its slot in
   * argumentValues.
   */
  private ArrayList<String> parameterNameList;
  private Object[] argumentValues;
  private boolean statementsPrepared;

  private List<ParsedStatement> parsedStatementList;
  /**
   * Kept in the same order as parsedStatementList; execute walks both lists together.
   */
  private LinkedList<PreparedStatement> sqlStatementList;
  private int m_statementsExecuted = 0;

  private class ParsedStatement {

    public String unparsedText;
    public String preparableText;
    /**
     * For each placeholder of the statement, the slot in argumentValues whose value is bound to
     * it.
     */
    private int[] argumentIndexes;

    public ParsedStatement(String text, int[] indexes, String origText) {
      this.preparableText = text;
      this.argumentIndexes = indexes;
      this.unparsedText = origText;
    }

    public PreparedStatement prepare() throws SQLException {
      return connection.prepareStatement(preparableText);
    }

    public void execute(PreparedStatement stmt) throws SQLException {
      execLogger.finest(unparsedText);
      int argCount = argumentIndexes.length;

      for (int i = 0; i < argCount; i ++) {
        int argIndex = argumentIndexes[i];
        Object value = argumentValues[argIndex];

        // A null value is bound as an SQL NULL of type VARCHAR; the JDBC position is i + 1 because
        // JDBC parameters are counted from 1.
        if (value == null) {
          stmt.setNull(i + 1, Types.VARCHAR);
        } else {
          stmt.setObject(i + 1, value);
        }
      }

      stmt.executeUpdate();
    }

    /**
     * Logs the original statement text and one "name = value" line per placeholder, reusing the
     * builder for each line.
     */
    public void logErrorInfo() {
      execLogger.info(unparsedText);
      StringBuilder text = new StringBuilder(1000);
      int argCount = argumentIndexes.length;

      for (int i = 0; i < argCount; i ++) {
        int argIndex = argumentIndexes[i];
        String argName = parameterNameList.get(argIndex);
        Object value = argumentValues[argIndex];
        text.append(argName);
        text.append(" = ");
        text.append(value);
        execLogger.info(text.toString());
        text.setLength(0);
      }
    }
  }

  public SQLScript(String filename, DBMapper owner, boolean useSource) {
    super(filename, owner);
    parsedStatementList = new LinkedList<ParsedStatement>();
    sqlStatementList = new LinkedList<PreparedStatement>();
    statementsPrepared = false;
    parameterNameList = new ArrayList<String>();
    this.useSource = useSource;
  }

  @Override
  public void reset() {
    statementsPrepared = false;
    sqlStatementList.clear();
  }

  /**
   * Parameter names are mapped to shared slots. If the first statement has [a, b] and the second
   * [b, c], the names become [a, b, c] and the indexes [0, 1] and [1, 2]; a name repeated within
   * one statement gets the same slot each time.
   */
  public void addStatement(
    String parsedText, ArrayList<String> parameterNames, String origText) {

    int parCnt = parameterNames.size();
    int[] argumentIndexes = new int[parCnt];

    for (int i = 0; i < parCnt; i ++) {
      String parameterName = parameterNames.get(i);
      int index = parameterNameList.indexOf(parameterName);

      if (index < 0) {
        index = parameterNameList.size();
        parameterNameList.add(parameterName);
      }

      argumentIndexes[i] = index;
    }

    parsedStatementList.add(new ParsedStatement(parsedText, argumentIndexes,origText));
  }

  @Override
  public void parseVariables() {
    for (String parameterName : parameterNameList) {
      m_mapper.declareVariable(parameterName);
    }
  }

  @Override
  public String getIdent() {
    return "SQL script " + getName();
  }

  /**
   * The array always has one entry per known name. With null arguments, or for a name with no
   * variable, the entry is null and is later bound as NULL.
   */
  @Override
  public void setArguments(VariableContainer arguments)
    throws TechnicalException {

    // Get array of parameter values from argument parameters.

    int parLen = parameterNameList.size();
    argumentValues = new Object[parLen];

    for (int i = 0; i < parLen; i++) {
      String parName = parameterNameList.get(i);
      Object value = null;

      if (arguments != null) {
        value = arguments.getVariable(parName);
      }

      argumentValues[i] = value;
    }
  }

  @Override
  public void prepare() throws EpiBaseException {
    // Statements are prepared only once until reset clears this flag.
    if (statementsPrepared) {
      return;
    }

    // The logger level is raised to the current level only for this call and is restored in
    // finally.
    Level oldLogLevel = configLogger.getLevel();
    configLogger.setLevel(m_currentLogLevel);
    configLogger.entering(className, "prepare");

    try {
      if (useSource) {
        connection = m_mapper.getSourceConForUpdate();
      } else {
        connection = m_mapper.getDestCon();
      }

      configLogger.info("prepare statements of " + getIdent());

      for (ParsedStatement parsedStatement : parsedStatementList) {
        String text = parsedStatement.preparableText;
        configLogger.info(text);
        PreparedStatement stmt = connection.prepareStatement(text);
        sqlStatementList.add(stmt);
      }

      configLogger.info(getIdent() + " successfully prepared.");
      statementsPrepared = true;
      // The commit follows preparation, and the prepared flag is set just before it.
      connection.commit();

    } catch (SQLException sqle) {
      String errorMessage = m_mapper.getSQLErrorMessage(sqle);
      execLogger.severe(errorMessage);
      m_mapper.tryRollback();

      if (!m_mapper.verifyMode) {
        throw new ConfigurationException(errorMessage);
      }
    } catch (RuntimeException e) {
      String errorMessage = e.toString();
      execLogger.severe(errorMessage);
      throw new ConfigurationException(errorMessage);
    } finally {
      configLogger.exiting(className, "prepare");
      configLogger.setLevel(oldLogLevel);
    }
  }

  @Override
  public int execute() throws TechnicalException {
    Level oldLogLevel = execLogger.getLevel();
    execLogger.setLevel(m_currentLogLevel);
    execLogger.entering(className, "execute");
    execLogger.info("executing " + getIdent());
    ParsedStatement parsedStatement = null;

    try {
      Date startTime = new Date();
      // The counter is reset on each run and feeds both the statistics and addStateInfo.
      m_statementsExecuted = 0;
      Iterator<PreparedStatement> preparedIterator = sqlStatementList.iterator();
      Iterator<ParsedStatement> parsedIterator = parsedStatementList.iterator();

      // Statements run in the order they were added; the prepared list drives the loop.
      while (preparedIterator.hasNext()) {
        parsedStatement = parsedIterator.next();
        PreparedStatement stmt = preparedIterator.next();
        parsedStatement.execute(stmt);
        m_statementsExecuted++;
      }

      logStatistics("statements", "executed", startTime, m_statementsExecuted);
      return m_statementsExecuted;

    } catch (SQLException sqle) {
      String errorMessage = m_mapper.getSQLErrorMessage(sqle);
      execLogger.severe(errorMessage);
      parsedStatement.logErrorInfo();
      m_mapper.tryRollback();
      throw new TechnicalException(errorMessage, false);
      
    } catch (Exception e) {
      String errorMessage = e.toString();
      m_mapper.setLastError(errorMessage);
      execLogger.severe(errorMessage);
      throw new TechnicalException(e, false);
      
    } finally {
      execLogger.exiting(className, "execute");
      execLogger.setLevel(oldLogLevel);
    }
  }

  @Override
  public void release() {
    try {
      // Statements are taken from the list one at a time. The first SQLException ends the loop,
      // and the statements after it stay in the list.
      while (!sqlStatementList.isEmpty()) {
        PreparedStatement stmt = sqlStatementList.removeFirst();
        stmt.close();
      }
      
    } catch (SQLException sqle) {
      String errorMessage = sqle.toString();
      execLogger.severe(errorMessage);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    release();
  }

  @Override
  public void addStateInfo(int state, AdapterDetailList stateProperties) {
    super.addStateInfo(state, stateProperties);
    // For state 1 only the base details are added; otherwise the executed count is added when it
    // is positive.
    if (state == 1) {
      return;
    }
    if (m_statementsExecuted > 0) {
      stateProperties.addAdapterDetail("Info", "statements executed", m_statementsExecuted);
    }
  }
}

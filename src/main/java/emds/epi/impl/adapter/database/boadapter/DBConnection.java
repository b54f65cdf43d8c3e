/*
 * Wraps a JDBC connection with a cache of BaseSQLStatement objects keyed by SQL text and with
 * LookupCache objects per table. It can also batch JDBC updates for one statement at a time.
 * Batching is used only when allowBatchMode is requested and the inherited supportsBatchMode flag
 * is set. Callers offer a statement to addBatch and must execute it themselves when false comes
 * back. commit flushes the pending batch, commits and then empties all lookup caches.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.impl.adapter.database.DBInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.collections.map.LRUMap;

/*
 * connection object including statement cache
 * 
 */
public class DBConnection extends DBInfo {

  private static Logger logger = Logger.getLogger("emds.runtime.dbtarget");  
  private Connection connection;
  /**
   * LRU map sized for 50 statements; recency decides which entries it gives up first.
   */
  private LRUMap stmtCache = new BaseStatementLRUMap(50);
  private Map<String, LookupCache> lookupCache = new HashMap<String, LookupCache>();
  private int maxBatchCount = 100;
  boolean useBatchMode = false;
  /**
   * Number of parameter sets queued on currentBatchStatement since its last executeBatch.
   */
  private int batchCount = 0;
  private BaseSQLStatement currentBatchStatement;

  public DBConnection(String schemaname, Connection connection, int maxBatchCount) throws SQLException{
    super(schemaname);
    this.connection = connection;
    DatabaseMetaData metaData = connection.getMetaData();
    setDBProperties(metaData);
    this.maxBatchCount = maxBatchCount;
  }
  
  public Connection getJdbcConnection(){
    return this.connection;
  }

  public void allowBatchMode(boolean allowBatch) {
    this.useBatchMode = supportsBatchMode && allowBatch;
  }

  public BaseSQLStatement getStatement(String statementText) throws SQLException {
    BaseSQLStatement statement;
    // containsKey does not refresh recency in an LRUMap, while get does; useStatement relies on
    // that get.
    if (stmtCache.containsKey(statementText)){
      statement = (BaseSQLStatement) stmtCache.get(statementText);
    } else {
      statement = new BaseSQLStatement(this, statementText);
      stmtCache.put(statementText, statement);
    }
    return statement;
  }

  public void useStatement(String statementText){
    // mark previously used statement as used recently
    stmtCache.get(statementText);
  }
  
  /**
   * Logs every cached statement's text at config level, closes it and empties the cache;
   * getStatement rebuilds entries on demand afterwards.
   */
  public void cleanUp() {
    StringBuilder buffer = new StringBuilder(10000);
    buffer.append("cleanup statement cache\n");
    for(Object stmt: stmtCache.values()){
      BaseSQLStatement statement = (BaseSQLStatement) stmt;
      String text = statement.getStatementText().trim();
      buffer.append(text);
      buffer.append('\n');
      statement.close();
    }
    logger.config(buffer.toString());
    stmtCache.clear();
  }

  /**
   * Caches are created lazily per table name and live until clearCache or commit.
   */
  public LookupCache lookup(String tableName) {
    LookupCache cache = lookupCache.get(tableName);
    if (cache == null){
      cache = new LookupCache();
      lookupCache.put(tableName, cache);
    }
    return cache;
  }

  public void flushBatch() throws SQLException {
    if (useBatchMode){
      if (batchCount > 0){
        PreparedStatement prep = currentBatchStatement.getStatement();
        logger.config("execute batch of " + batchCount + " statements");
        // Batch state is reset before executeBatch, so if execution throws, a later flush does not
        // run those statements again.
        this.currentBatchStatement = null;
        batchCount = 0;
        prep.executeBatch();
      } else {
        this.currentBatchStatement = null;
      }
    }
  }

  private void addBatch() throws SQLException {
    PreparedStatement prep = currentBatchStatement.getStatement();
    // Example with maxBatchCount 100: the 101st call executes the 100 queued sets, then queues the
    // current one as the first of the next batch.
    if (batchCount == maxBatchCount){
      logger.config("execute batch of " + batchCount + " statements");
      batchCount = 0;
      prep.executeBatch();
    }
    prep.addBatch();
    batchCount++;
  }

  public boolean addBatch(BaseSQLStatement statement) throws SQLException {
    if (useBatchMode){
      // Only one statement can hold the batch at a time; a different statement gets false while
      // another batch is pending.
      if (statement == currentBatchStatement){
        // executes the batch when maxBatchCount is reached
        addBatch();
        return true;
      }
      else if (currentBatchStatement == null){
        currentBatchStatement = statement;
        addBatch();
        return true;
      }
    }
    // statement was not added to a batch
    return false;
  }

  public void clearCache(String tableName) {
    LookupCache cache = lookupCache.get(tableName);
    if (cache != null){
      cache.clear();
    }
  }

  public void commit() throws SQLException {
    // Flushing first makes queued batch rows part of this commit.
    flushBatch();
    connection.commit();
    lookupCache.clear();
  }

  public PreparedStatement prepareStatement(String preparedText) throws SQLException {
    return connection.prepareStatement(preparedText);
  }

  public CallableStatement prepareCall(String preparedText) throws SQLException{
    return connection.prepareCall(preparedText);
  }

}

/*
 * Hands out integer keys for one table and member from a counter row in AMT_HIGHESTKEY. It
 * reserves them in blocks of chunksize by raising HIGHKEY with a compare-and-set update. prepare
 * must run before getNext: it makes sure the counter row exists, starting at 0, and prepares the
 * select and update with the table and member already bound. getNext hands out values below the
 * reserved limit and reserves a new block when they run out. If another process changed HIGHKEY,
 * it rereads the value and continues from there.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Generate id's for a void primary key column 
 *
 */
public class USUKeyGenerator implements KeyGenerator {
  // static fields
  protected static Logger execLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.execution");

  // fields
  private DBMapper                m_mapper;
  /**
   * Taken from the mapper's config connection in prepare; the commits in prepare and getNext go
   * through it.
   */
  private Connection              con;
  private String                  schemaname;
  private String                  tablename;
  private String                  membername;
  private PreparedStatement       selectStatement = null;
  private PreparedStatement       updateStatement = null;
  /**
   * Exclusive upper limit of the block reserved so far; 0 means nothing is reserved yet.
   */
  private int                     highestValue    = 0;
  /**
   * Next key to return; it stays valid only while it is below highestValue.
   */
  private int                     nextValue       = 1;
  private int                     chunksize;
  
  // constructors
  USUKeyGenerator(DBMapper owner, String schemaName, String tableName, String membername, int chunksize) 
  {
    this.m_mapper = owner;
    this.schemaname = schemaName;
    this.tablename = tableName;
    this.membername = membername;
    this.chunksize = chunksize;
  }
  
  // public methods
  @Override
  public void reset() 
  {
    // Only the statements are cleared, so the next prepare rebuilds them while the reserved range
    // in highestValue and nextValue is kept.
    selectStatement = null;
    updateStatement = null; 
  }
  
  @Override
  public void prepare() throws EpiBaseException, SQLException 
  {
    // A non-null selectStatement marks the generator as prepared, so repeated calls do nothing
    // until reset.
    if (selectStatement != null) return;
    con = m_mapper.getConfigCon();  // connect  
    String selectString = "select HIGHKEY from " + schemaname + ".AMT_HIGHESTKEY ";
    PreparedStatement testQuery = con.prepareStatement
                             (selectString + "where TABLENAME = ? and MEMBERNAME = ?");
    testQuery.setString(1, tablename);
    testQuery.setString(2, membername);
    ResultSet resultSet = testQuery.executeQuery();
    // A missing counter row is created with HIGHKEY 0 and committed, so the update in getNext
    // always has a row to match.
    if (!resultSet.next()) {
      String insertString = "insert into " + schemaname + ".AMT_HIGHESTKEY " + 
                            "(TABLENAME, MEMBERNAME, HIGHKEY)" +
                            "values (?, ?, 0)";
      PreparedStatement insertStatement = con.prepareStatement(insertString);
      insertStatement.setString(1, tablename);
      insertStatement.setString(2, membername);
      insertStatement.execute();
      insertStatement.close();
    }
    testQuery.close();
    con.commit();
    selectStatement = con.prepareStatement
         (selectString + " where TABLENAME = ? and MEMBERNAME = ?");
    selectStatement.setString(1, tablename);
    selectStatement.setString(2, membername);
    updateStatement = con.prepareStatement
                         ("update " + schemaname + ".AMT_HIGHESTKEY set HIGHKEY = ?" +
                          " where TABLENAME = ? and MEMBERNAME = ? and HIGHKEY = ?");
    // Parameters 2 and 3 are fixed here; getNext sets the new value at 1 and the expected old
    // value at 4.
    updateStatement.setString(2, tablename);
    updateStatement.setString(3, membername);
  } 

  @Override
  public int getNext() throws SQLException 
  {
    // With chunksize 10, the first call raises HIGHKEY from 0 to 10 and returns 1. Keys 2 to 9
    // follow, and at 10 the loop reserves up to 20 before returning 10.
    while (nextValue >= highestValue) {
      int newHigkey = highestValue + chunksize;
      execLogger.finest("new HIGHKEY for " + tablename + " = " + newHigkey);
      updateStatement.setInt(1, newHigkey);
      updateStatement.setInt(4, highestValue);
      // The update matches only if HIGHKEY still equals the value last seen, so a single changed
      // row means the block belongs to this generator.
      if (updateStatement.executeUpdate() == 1) {
        // update succeeded
        highestValue = newHigkey;
        con.commit();
        break;
      }
      // update failed. Another process is competing for this key
      // reread
      ResultSet resultSet = selectStatement.executeQuery();
      // For example, if the row holds 50, nextValue becomes 51 and the next pass tries to raise 50
      // to 60.
      if (resultSet.next()) {
        highestValue = resultSet.getInt(1);
        nextValue = highestValue + 1;
      }
      resultSet.close();
    }
    return nextValue++;
  } 
}

/*
 * Prepares the nextval query once on the mapper's configuration connection, and getNext runs it
 * for each new key.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Key generator reading the next value of a database sequence.
 */
public class SequenceKeyGenerator implements KeyGenerator {

  private DBMapper m_mapper;
  private Connection con;
  private String schemaname;
  private String sequencename;
  private PreparedStatement selectStatement = null;

  public SequenceKeyGenerator(DBMapper owner, String schemaName,
                              String sequenceName) {

    m_mapper = owner;
    schemaname = schemaName;
    sequencename = sequenceName;
  }

  @Override
  public void reset() {  
    // Dropping the statement makes the next prepare build it again on the connection the mapper
    // returns then.
    selectStatement = null;
  }

  @Override
  public void prepare() throws EpiBaseException, SQLException {
    if (selectStatement != null) {
      return;
    }

    con = m_mapper.getConfigCon();
    // With schema S and sequence Q the query is "select S.Q.nextval from dual".
    String selectString = "select " + schemaname + "." + sequencename + ".nextval from dual";
    selectStatement = con.prepareStatement(selectString);
  }

  @Override
  public int getNext() throws SQLException {
    int nextValue = 0;
    ResultSet resultSet = selectStatement.executeQuery();
    resultSet.next();
    // The first column of the single result row is read as an int.
    nextValue = resultSet.getInt(1);
    resultSet.close();
    return nextValue;
  }
  
}

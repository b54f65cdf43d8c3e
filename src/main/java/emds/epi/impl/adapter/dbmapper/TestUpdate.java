package emds.epi.impl.adapter.dbmapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Minimal JDBC Test
 * 
 */

public class TestUpdate 
{
  private Connection connection;
  /**
   * Bound as the CLIENT key for every update this tester runs.
   */
  private String client = "01";

  private TestUpdate(String dburl, String user, String pw)
           throws SQLException 
  {
    super();
    Properties connectionParameters = new Properties();
    connectionParameters.setProperty("user", user);
    connectionParameters.setProperty("password", pw);
    connectionParameters.setProperty("fixedString", "true");
    connection = DriverManager.getConnection(dburl, connectionParameters);
  }

  /**
   * Stamps the change date and user on the person row for the fixed client and given number;
   * returns the row count, zero if none matched.
   */
  public int execute(String ident)
                     throws SQLException, IOException 
  {
    // The timestamp is built as text with a constant microsecond suffix, e.g.
    // 2024-01-05-15.07.09.000000; HH24 gives a 24-hour clock.
    String stmtText = "update VM313STD.AMA_PERSON set DATCHG = TO_CHAR(SYSDATE,'YYYY-MM-DD-HH24.MI.SS')||'.000000', USERCHG = 'ORCHESTRA' where CLIENT = ? and PERS_NO = ?";
    PreparedStatement ps = connection.prepareStatement(stmtText);
    int count;
    try {
      ps.setObject(1, client);
      ps.setString(2, ident);
      count = ps.executeUpdate();
    }
    finally {
      ps.close();
    }
    connection.commit();
    return count;
  }

  public static void main(String[] args) 
  {
    try {
      Class.forName("oracle.jdbc.driver.OracleDriver");
      // The URL, user and password come from the arguments in this order, else from the system
      // properties testupdate.url, testupdate.user and testupdate.password.
      TestUpdate tester = new TestUpdate(TestBlob.setting(args, 0, "testupdate.url", "jdbc:oracle:thin:@db.example:1521:EPI"),
          TestBlob.setting(args, 1, "testupdate.user", "VM313STD"), TestBlob.setting(args, 2, "testupdate.password", "<password>"));
      int count = tester.execute("U01");
      System.out.println("updated " + count + " records");
    }
    catch (Exception x) {
      x.printStackTrace();
    }
  }
}

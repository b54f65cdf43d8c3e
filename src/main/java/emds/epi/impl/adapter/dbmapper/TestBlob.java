/*
 * Copies a file between a directory on disk and a row of the blobtest table over JDBC. The
 * constructor opens one connection that both methods share. insert streams a file into the content
 * column under an ident and commits. select writes that column back into the directory, using the
 * file name stored in the row. main loads the Oracle driver, connects using settings from the
 * arguments or system properties, and restores row 1.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Demonstrate the use of blobs
 *
 */
public class TestBlob {
  /**
   * Opened once by the constructor and shared by insert and select; nothing in this class closes
   * it.
   */
  private Connection connection;
  /**
   * Base directory that file names are resolved against, both when reading in insert and when
   * writing in select.
   */
  private File dir;

  public TestBlob(String directory, String dburl, String user, String pw)
                         throws SQLException {
    super();
    dir = new File(directory);
    Properties connectionParameters = new Properties();
    connectionParameters.setProperty("user", user);
    connectionParameters.setProperty("password", pw);
    connectionParameters.setProperty("fixedString", "true");
    connection = DriverManager.getConnection(dburl, connectionParameters);
  }
  
  public void insert(int ident, String filename)
                    throws SQLException, IOException {
    File file = new File(dir, filename);
    // The statement is closed in the outer finally, even when opening the file or the insert
    // fails.
    PreparedStatement ps = connection.prepareStatement("INSERT INTO blobtest (ident, filename, content) VALUES (?,?,?)");
    try {
      ps.setInt(1, ident);
      ps.setString(2, filename);
      InputStream bodyIn = new FileInputStream(file);
      BufferedInputStream in = new BufferedInputStream(bodyIn);
      try {
        // The length tells the driver how many bytes to read from the buffered stream; the stream
        // is closed only after executeUpdate has consumed it.
        ps.setBinaryStream(3, in, (int) file.length());
        ps.executeUpdate();
      }
      finally {
        in.close();
      }
    }
    finally {
      ps.close();
    }
    // Runs only when the insert and both closes succeeded, because any exception skips it.
    connection.commit();
  }

  public void select(int ident)
                    throws SQLException, IOException {
    PreparedStatement ps = connection.prepareStatement("SELECT filename, content from blobtest where ident = ?");
    try {
      ps.setInt(1, ident);
      ResultSet result = ps.executeQuery();
      // Only the first matching row is used; with no match no file is written.
      if (result.next()) {
        String filename = result.getString(1);
        File file = new File(dir, filename);
        // Creates or overwrites the file in dir under the name stored in the row.
        OutputStream fileOut = new FileOutputStream(file);
        BufferedOutputStream out = new BufferedOutputStream(fileOut);
        try {
          InputStream bodyIn = result.getBinaryStream(2);
          BufferedInputStream in = new BufferedInputStream(bodyIn);
          try {
            StreamHelper.copyToStream(in, out);
          }
          finally {
            in.close();
          }
        }
        finally {
          // Closing the buffered stream flushes the last buffered bytes to the file.
          out.close();
        }
      }
      result.close();
    }
    finally {
      ps.close();
    }
  }

  /**
   * The program argument at the index, else the system property, else the default.
   */
  static String setting(String[] args, int index, String property, String defaultValue) {
    // For example, with two arguments, index 1 returns args[1], while index 2 falls back to the
    // property or the default.
    return args.length > index ? args[index] : System.getProperty(property, defaultValue);
  }

  public static void main(String[] args) {
    try {
      // Loads the Oracle driver class so DriverManager can serve the jdbc:oracle URL.
      Class.forName("oracle.jdbc.driver.OracleDriver");
      // The directory, URL, user and password come from the arguments in this order, else from
      // the system properties testblob.dir, testblob.url, testblob.user and testblob.password.
      TestBlob tester = new TestBlob(setting(args, 0, "testblob.dir", "D:/Temp"),
          setting(args, 1, "testblob.url", "jdbc:oracle:thin:@db.example:1521:EPI"),
          setting(args, 2, "testblob.user", "DEST"), setting(args, 3, "testblob.password", "<password>"));
      // Writes the content of row 1 into the directory under its stored file name.
      tester.select(1);
    }
    catch (Exception x) {
      // Any failure, whether driver, connection, SQL or file, is only printed.
      x.printStackTrace();
    }
  }
}

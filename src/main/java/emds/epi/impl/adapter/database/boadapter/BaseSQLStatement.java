package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SourcePos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Prepared SQL statement.
 *
 */
public class BaseSQLStatement
{
    /**
     * for logging
     */
    protected static Logger logger = Logger.getLogger("emds.runtime.dbtarget"); 
    /**
     * SQL text
     */
    protected String preparedText;
    /**
     * name of affected target table: For caching purposes
     */
    protected String tableName;
    /**
     * Java JDBC statement
     */
    protected PreparedStatement statement;
    /**
     * reference to connection
     */
    protected DBConnection connection;

    /**
     * inhibit generation of instance
     */
    protected BaseSQLStatement()
    {
    }
    
    /**
     * init instance
     *
     * @param conn database connection
     * @param statementText SQL text
     *
     * @throws SQLException unable to prepare statement (invalid SQL syntax)
     */
    public BaseSQLStatement(DBConnection conn, String statementText) throws SQLException
    {
        preparedText = statementText;
        init(conn);
    }


    @Override
    public String toString()
    {
        return(preparedText);
    }


    /**
     * parse text and find affected table: For caching
     *
     * @param lowerText text to be analyzed
     * @return table marker; <code>!error</code> for unparsable text
     */
    protected static String parseTableName(String lowerText)
    {
        SourcePos pos = new SourcePos(lowerText, 1);
        try
        {
            // Only these four leading keywords are recognized; anything else yields "!unknown"
            // rather than "!error".
            String key = pos.readKey(new String[]
            {
                "update", "insert", "delete", "select" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            });
            if (key == null)
                return("!unknown"); //$NON-NLS-1$
            if ("select".equals(key)) //$NON-NLS-1$
            {
                pos.readUntil("from"); //$NON-NLS-1$
                pos.expect("from"); //$NON-NLS-1$
                String name = pos.readName('.');
                // A select counts only when "where" directly follows the table name. Without a
                // where clause, or with a join or alias in between, the result is "!error".
                if (pos.at("where")) //$NON-NLS-1$
                    return(name);
                return("!error"); //$NON-NLS-1$
            }
            if ("update".equals(key)) //$NON-NLS-1$
                return(pos.readName('.'));
            if ("insert".equals(key)) //$NON-NLS-1$
            {
                pos.expect("into"); //$NON-NLS-1$
                return(pos.readName('.'));
            }
            if ("delete".equals(key)) //$NON-NLS-1$
            {
                // For "delete from t" the next readName consumes "from", so the following readName
                // returns the table name. For "delete t" the table is read directly.
                if (pos.at("from")) //$NON-NLS-1$
                    pos.readName();
                return(pos.readName('.'));
            }
            return("!error"); //$NON-NLS-1$
        }
        catch(SyntaxException e)
        {
            logger.warning(e.getLocalizedMessage());
            return("!error"); //$NON-NLS-1$
        }
    }


    /**
     * prepare SQL statement for execution
     */
    protected void prepare()
    {
        // The table name is parsed only once, so a later re-init on another connection reuses the
        // cached marker.
        if (tableName == null)
            tableName = parseTableName(getPreparedText().toLowerCase());
    }


    /**
     * access SQL statement text
     *
     * @return statement text
     */
    public final String getPreparedText()
    {
        return(preparedText);
    }


    /**
     * access SQL statement text
     *
     * @return statement text
     */
    public String getStatementText()
    {
        return(preparedText);
    }


    /**
     * init instance for execution
     *
     * @param conn database connection
     *
     * @throws SQLException  unable to prepare statement (invalid SQL syntax)
     */
    public void init(DBConnection conn) throws SQLException
    {
        connection = conn;
        // prepare() runs before the JDBC prepare, so tableName is set even if prepareStatement
        // throws.
        prepare();
        statement = conn.prepareStatement(preparedText);
    }


    /**
     * release resources
     */
    public void close()
    {
        ResourceHelper.close(statement);
    }


    /**
     *access JDBC statement object
     *
     * @return Java JDBC statement object
     *
     * @throws  SQLException  invalid state
     */
    protected PreparedStatement getStatement() throws SQLException
    {
        return(statement);
    }

    /**
     * execute query
     *
     * @return result set
     *
     * @throws  SQLException statement unable to execute
     */
    public ResultSet executeQuery() throws SQLException
    {
        // Pending batched updates are flushed first, so the query sees the rows they write.
        connection.flushBatch();
        return(statement.executeQuery());
    }


    /**
     * execute UPDATE
     *
     * @throws  SQLException statement unable to execute
     */
    public void executeUpdate0() throws SQLException
    {
        // When the connection accepts the statement into its batch, nothing runs now. The cache
        // for tableName is then not cleared here, and no update count is returned.
        if (!connection.addBatch(this))
        {
            connection.flushBatch();
            connection.clearCache(tableName);
            statement.executeUpdate();
        }
    }


    /**
     * execute UPDATE, DELETE or INSERT ...
     *
     * @return update count
     *
     * @throws  SQLException statement unable to execute
     */
    public int executeUpdate() throws SQLException
    {
        // The batch is flushed before the table cache is cleared, so queued writes run ahead of
        // this one and stale cached reads of the table are dropped.
        connection.flushBatch();
        connection.clearCache(tableName);
        return(statement.executeUpdate());
    }


    /**
     * mark DBConnection statement cache to indicate present usage
     */
    public void useIt()
    {
        connection.useStatement(preparedText);
    }
}

package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.DBInfo;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface for ID generators.
 * 
 * If the target table of a table mapping has an automatically generated key, the
 * corresponding ID value has to be generated.
 */
public interface IdGenerator {

    /**
     * Initializes the generator.
     * 
     * @param connection
     *            the connection
     * @param targetConnection
     *            the target database connection
     * @param schemaName
     *            the current target schema
     * @param dbInfo
     *            the database info object
     * @param keyTable
     *            name of the key table
     * @param columnName
     *            name of the key column
     * @throws SQLException
     *             on any SQL error
     * @throws EpiBaseException
     *             on error
     */
    void init(Connection connection, Connection targetConnection, String schemaName, DBInfo dbInfo, String keyTable,
            String columnName) throws SQLException, EpiBaseException;

    /**
     * Prepares the usage of the generator.
     * 
     * Used to init all SQL statements etc.
     * 
     * @param connection
     *            the connection
     * @param targetConnection
     *            the target database connection
     * @throws SQLException
     *             on any SQL error
     */
    void aquireResources(Connection connection, Connection targetConnection) throws SQLException;

    /**
     * @return new id
     * @throws SQLException
     *             on any SQL error
     * @throws EpiBaseException
     *             on error
     */
    public int newId() throws SQLException, EpiBaseException;

    /**
     * Closes and releases all database objects.<br>
     * <br>
     * Used to deallocate all SQL statements etc.<br>
     * After calling this method {@link #aquireResources(Connection, Connection)} can be
     * called again to re-init the generator.
     */
    void releaseResources();

}

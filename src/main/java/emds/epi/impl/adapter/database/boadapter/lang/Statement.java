package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

/**
 * <p>
 * Base type for all types of SQL statements.
 * 
 * The following types are supported!
 * <ul>
 * <li>Assignment
 * 
 * <pre>
 * $(name) = ...
 * </pre>
 * 
 * </li>
 * <li>CancelStatement
 * 
 * <pre>
 * cancel;
 * </pre>
 * 
 * </li>
 * <li>CommitStatement
 * 
 * <pre>
 * commit;
 * </pre>
 * 
 * </li>
 * <li>CountLoop</li>
 * <li>IfStatement
 * 
 * <pre>
 * if (...)
 *      then
 *          $(...) = select ...
 * end 
 * </pre>
 * 
 * </li>
 * <li>ResultOperation
 * <li>RollbackStatement
 * 
 * <pre>
 * rollback;
 * </pre>
 * 
 * </li>
 * <li>SelectIntoStatement
 * 
 * <pre>
 * select
 * into
 * </pre>
 * 
 * </li>
 * <li>SelectLoop
 * 
 * <pre>
 * loop select a, b, c 
 * into $(y), $(x), $(../k)
 * from ABC where x = 1
 * do 
 * update anothertable set p = $(y), q = $(x), ... = $(../k);
 * end
 * </pre>
 * 
 * </li>
 * <li>SQLStatement</li>
 * <li>Statement</li>
 * 
 * </ul>
 * 
 * 
 */
public interface Statement
{
    /**
     * Initialize the statement object.
     * 
     * @param conn
     * @param scenarioId
     * @throws SQLException
     */
    public void init(DBConnection conn, String scenarioId) throws SQLException;

    /**
     * Execute the statement.
     * 
     * @param ctx
     * @throws SQLException
     * @throws EpiBaseException
     */
    public void execute(BoMappingContext ctx) throws SQLException, EpiBaseException;

    /**
     * Validate the referenced variables in the script.
     * 
     * @param nmsp
     * @throws ConfigurationException
     */
    public void validate(BlockNamespace nmsp) throws ConfigurationException;

    /**
     * Does this statement reference the given variable path.
     * 
     * @param varPath
     * @return
     */
    public boolean referencesVar(String varPath);

    /**
     * Write this statement to a Stringbuilder.
     * 
     * @param buf
     */
    public void writeTo(StringBuilder buf);

}

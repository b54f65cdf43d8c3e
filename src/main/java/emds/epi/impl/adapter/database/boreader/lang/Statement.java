package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Ist ein grundsätzlich aufführbarer Eintrag des Interpreters.
 */
public interface Statement {

    /**
     * @param con     An open connection to the database.
     */
    public void init(Connection con) throws SQLException;

    /**
     * Runs this statement against the context, which holds the variable values read and written
     * during execution.
     */
    public void execute(BoQueryContext context) throws SQLException, EpiBaseException;


    /**
     * Frees the resources taken in init.
     */
    public void release();

    /**
     * Appends the source text of this statement to the builder.
     */
    public void writeTo(StringBuilder builder);
}

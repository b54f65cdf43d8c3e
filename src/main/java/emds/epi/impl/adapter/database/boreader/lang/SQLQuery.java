/*
 * Runs a plain SQL query: it logs the text at info level, binds values from the query context
 * through the inherited bindParameter, and returns the ResultSet of the inherited statement, which
 * therefore must be set before executeQuery is called.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLQuery extends AbstractSQLStatement {

    public SQLQuery(String text) {
        super(text);
    }

    public ResultSet executeQuery(BoQueryContext queryContext) throws SQLException, EpiBaseException {
        logger.info(statementText);
        bindParameter(queryContext);
        return statement.executeQuery();
    }
}

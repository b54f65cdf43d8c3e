package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.sql.SQLException;

/** Common interface of all expressions.
 *
 */
public interface Expression {
    boolean hasStringType();
    boolean hasNumericType();

    /** The method is called before evaluates to initialize prepared statements etc. */
    void init(Connection connection) throws SQLException;
    /** The method is called at the end to release temporary database resources. */
    void release();

    /**
     * Evaluates the expression against the variables of the context; it may run SQL, so init must
     * have been called first.
     */
    public Object evaluate(BoQueryContext context) throws SQLException, EpiBaseException;

    void writeTo(StringBuilder builder);
}

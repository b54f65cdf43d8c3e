/*
 * Holds a list of statements and runs init, execute, release and writeTo over it front to back, in
 * the order the statements were added. writeTo ends every statement with ";" and a newline, the
 * last one included.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/** Represents a managed block in a query program. */
public class Block extends AbstractStatement {
    private List<Statement> statements;

    public Block() {
        statements = new LinkedList<Statement>();
    }

    public final void add(Statement statement) {
        statements.add(statement);
    }

    @Override
    public void execute(BoQueryContext context) throws SQLException, EpiBaseException {
        // An exception from any statement ends the loop, so the statements after it are not
        // executed.
        for (Statement statement : statements) {
            statement.execute(context);
        }
    }

    /** Scans the statements and initializes them. */
    @Override
    public void init(Connection connection) throws SQLException {
        for (Statement statement : statements) {
            statement.init(connection);
        }
    }

    @Override
    public void release() {
        for (Statement statement : statements) {
            statement.release();
        }
    }

    @Override
    public void writeTo(StringBuilder builder) {
        for (Statement statement : statements) {
            statement.writeTo(builder);
            builder.append(";\n");
        }
    }
}

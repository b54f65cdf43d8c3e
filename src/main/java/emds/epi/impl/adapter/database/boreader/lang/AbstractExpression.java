/*
 * Gives expressions default behaviour: init and release do nothing, and neither string nor numeric
 * type is reported. toString builds its text from the subclass's writeTo.
 */
package emds.epi.impl.adapter.database.boreader.lang;

import java.sql.Connection;
import java.sql.SQLException;

/** Common base class for all expressions.
 *
 */
public abstract class AbstractExpression implements Expression {
    @Override
    public void init(Connection connection) throws SQLException {
        // empty default implementation
    }

    @Override
    public void release() {
        // empty default implementation
    }

    @Override
    public boolean hasNumericType() {
        // Subclasses whose value type is known override this, as FunctionCall and
        // LiteralExpression do.
        return false;
    }

    @Override
    public boolean hasStringType() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(200);
        writeTo(builder);
        return builder.toString();
    }
}

/*
 * Represents a call to a database stored function inside a trigger expression. parse reads "call
 * name(args) [as TYPE]", init turns the name and argument count into a JDBC call escape with one
 * placeholder per argument, and evaluate evaluates each argument against the context and runs the
 * prepared call. The result type is fixed during parsing, so it is already set when init builds
 * the CallStatement. evaluate needs init to have run first, because callStatement is only created
 * there.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Call a stored function with a defined type. Example:
 * <pre>
 * call min_max('ABC', 12) as DECIMAL
 * </pre>
 * 
 * 
 */
public class StoredFunctionCall extends AbstractFunctionCall
{

    private final String name;
    /**
     * Holds a java.sql.Types code: Types.OTHER unless an 'as' clause names a registered type. It
     * is handed to the CallStatement in init.
     */
    private int sqlResultType;
    private CallStatement callStatement;

    private StoredFunctionCall(String name) {
        this.name = name;
        this.sqlResultType = Types.OTHER; // default type is unspecified
    }

    /**
     * Always reports a string type. In TriggerParser, a '+' next to a stored call therefore builds
     * a concatenation, and using the call as an operand of '-' or '*' is a syntax error.
     */
    public boolean hasStringType() {
        return true;
    }

    public void init(DBConnection connection) throws SQLException {
        super.init(connection);
        this.callStatement = new CallStatement(connection, buildStatementText(), sqlResultType);
    }

    /**
     * The leading '?' is the return-value placeholder. For two arguments the text is "{? = call
     * min_max(?,?)}".
     */
    private String buildStatementText() {
        StringBuilder buf = new StringBuilder();
        buf.append("{? = call ");
        buf.append(name);
        buf.append('(');
        int argCnt = argExprs.size();
        if (argCnt > 0) {
            buf.append('?');
            for (int i = 1; i < argCnt; i++) {
                buf.append(",?");
            }
        }
        buf.append(")}");
        return buf.toString();
    }

    public Object evaluate(BoMappingContext ctx) throws SQLException, EpiBaseException {
        // compute argument values
        int argc = argExprs.size();
        // Values are bound in the order the arguments were written, matching the '?' positions
        // built by buildStatementText.
        Object[] values = new Object[argc];
        int pos = 0;
        for (Expression arg : argExprs) {
            Object value = arg.evaluate(ctx);
            values[pos++] = value;
        }

        // call with the given values
        callStatement.bindCallParameters(values);
        return callStatement.executeCall();

    }

    public void writeTo(StringBuilder buf) {
        buf.append("call ");
        buf.append(name);
        buf.append('(');
        int pos = 0;
        for (Expression argument : argExprs) {
            if (pos++ > 0) {
                buf.append(", ");
            }
            argument.writeTo(buf);
        }
        buf.append(')');
    }

    public static StoredFunctionCall parse(TriggerParser s) throws SyntaxException {
        if (!s.readKeyword("call")) {
            return null;
        }
        String name = s.readName();
        if (name == null) {
            s.syntaxError("Expected  name of stored function");
        }
        s.expect('(', "expected argument list");

        StoredFunctionCall call = new StoredFunctionCall(name);
        while (true) {
            Expression arg = s.expectExpression(")");
            call.add(arg);
            if (!s.at(',')) {
                break;
            }
            s.readCharToken();
        }
        s.expect(')', "call to stored function " + name + " must be closed");

        // default type is unspecified
        int sqlType = Types.OTHER;

        // type name must be registered
        if (s.readKeyword("as")) {
            String typeName = s.readName();
            sqlType = getSQLTypeFor(typeName);
            // 0 is the not-found result of getSQLTypeFor, so an unregistered or lower-case name
            // such as 'decimal' is rejected here.
            if (sqlType == 0) {
                s.syntaxError("unknown type name " + typeName);
            }
            call.sqlResultType = sqlType;
        }
        return call;
    }

    public static int getSQLTypeFor(String typeName) {
        // Interning lets == match the literals below. Names match case-sensitively: "DATETIME"
        // maps to Types.TIMESTAMP, and any unlisted name returns 0.
        String typeRef = typeName.intern();
        if (typeRef == "STRING") {
            return Types.VARCHAR;
        }
        if (typeRef == "INT") {
            return Types.INTEGER;
        }
        if (typeRef == "LONG") {
            return Types.BIGINT;
        }
        if (typeRef == "DECIMAL") {
            return Types.DECIMAL;
        }
        if (typeRef == "BOOLEAN") {
            return Types.BOOLEAN;
        }
        if (typeRef == "DOUBLE") {
            return Types.DOUBLE;
        }
        if (typeRef == "FLOAT") {
            return Types.FLOAT;
        }
        if (typeRef == "DATE") {
            return Types.DATE;
        }
        if (typeRef == "DATETIME") {
            return Types.TIMESTAMP;
        }
        return 0;
    }

}

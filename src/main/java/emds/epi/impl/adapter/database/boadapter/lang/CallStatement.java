package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.impl.adapter.database.boadapter.BaseSQLStatement;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Stored-Procedure-Aufruf mit Übergabe einer beliebigen Anzahl von Parametern
 * und Rückgabe eines Werts vom Typ <code>java.lang.Object</code>.
 *
 */
public class CallStatement extends BaseSQLStatement {
    
    private final int sqlResultType;

    public CallStatement(DBConnection connection, String statementText, int sqlResultType) throws SQLException {
        // The text is used as given, with no "$(...)" substitution. Out parameter 1 holds the
        // result.
        this.preparedText = statementText;
        this.sqlResultType = sqlResultType;
        init(connection);
    }

    @Override
    public void init(DBConnection connection) throws SQLException {
        this.connection = connection;
        CallableStatement cs = connection.prepareCall(this.preparedText);
        cs.registerOutParameter(1, this.sqlResultType);
        this.statement = cs;
    }

    /**
     * Bindet die Aufrufparameter ab Position 2; Position 1 ist der Rückgabewert.
     * @param values
     *            Werte der Aufrufparameter.
     * @throws SQLException
     *             Bei Problemen mit der Verbindung zur Zieldatenbank.
     */
    public void bindCallParameters(Object[] values) throws SQLException {
        // values[0] is bound to position 2, because position 1 is the registered return value.
        int argCnt = values.length;
        for (int idx = 0; idx < argCnt; idx++) {
            Object value = values[idx];
            this.statement.setObject(idx + 2, value);
        }
    }

    public Object executeCall() throws SQLException {
        CallableStatement cs = (CallableStatement) this.statement;
        // Queued batch work is flushed first so the procedure sees earlier writes.
        this.connection.flushBatch();
        cs.execute();
        Object result;
        switch (this.sqlResultType) {
            // VARCHAR results are read with getString, and all other types with getObject.
            case Types.VARCHAR:
                result = cs.getString(1);
                break;
            default:
                result = cs.getObject(1);
        }
        return result;
    }

}

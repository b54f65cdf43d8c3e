/*
 * Statement written as "cancel operation". Executing it only sets the canceled flag on the mapping
 * context, and init has nothing to do. parse reads the keyword "cancel" followed by "operation".
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

/**
 * Statement zum Abbrechen einer Operation.
 *
 */
public class CancelStatement extends AbstractStatement {

	private CancelStatement() {}

    @Override
    public void execute(BoMappingContext context) throws SQLException, EpiBaseException {
        context.setCanceled();
    }

    @Override
    public void init(DBConnection connection, String scenarioId) {
    }

    @Override
    public void writeTo(StringBuilder builder) {
        builder.append("cancel operation");
    }

    /**
     * Returns null when the "cancel" keyword is missing, so the caller can try other statement
     * kinds. Once "cancel" has been read, the word "operation" is required.
     */
    public static CancelStatement parse(TriggerParser source, String stopToken) throws SyntaxException {
        if (!source.readKeyword("cancel"))
            return null ;
        source.expect("operation") ;
        return new CancelStatement() ;
    }
}

/*
 * Implements the "is canceled" condition, which is true when the mapping context reports
 * cancellation. The condition holds no state, so parse creates a single shared instance the first
 * time and returns it from then on.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

/**
 * TriggerScript condition has the form
 *
 * IS CANCELED
 */
public class IsCanceledCondition
    implements Condition
{
    private static IsCanceledCondition instance= null;
    
    private IsCanceledCondition()
    {
    }
    
    public boolean evaluate(BoMappingContext context)
        throws SQLException, EpiBaseException
    {
        // Reads the flag from the context on each evaluation, not at parse time.
        return context.isCanceled();
    }
    
    public void writeTo(StringBuilder builder)
    {
        builder.append("is canceled");
    }
    
    public void init(DBConnection connection)
    {
        // nop
    }
    
    /**
     * Returns null unless the next keyword is "is"; once "is" has been read, "canceled" is
     * required.
     */
    public static IsCanceledCondition parse(TriggerParser source, String endToken)
        throws SyntaxException
    {
        if (!source.readKey("is"))
            return null;
        source.expect("canceled");
        if (instance == null)
            instance= new IsCanceledCondition();
        return instance;
    }
    
    public void validateNames(BlockNamespace varNames)
    {
        // Nop. No names used
    }
    
    public boolean referencesVar(String varPath)
    {
        return false;
    }
}

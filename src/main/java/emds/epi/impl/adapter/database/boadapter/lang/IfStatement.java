/*
 * Implements the "if cond then ... else ... end" statement of the trigger language, where the else
 * part may be left out. parse builds the node, and init and validate pass the connection and the
 * names down to the condition and to both branches. execute evaluates the condition and runs
 * exactly one branch, or none when the condition is false and there is no else part.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

class IfStatement
    extends AbstractStatement
{
    private Condition cond;
    private Statement thenPart;
    /**
     * Null when the source had no else part; every method checks for this before using it.
     */
    private Statement elsePart;
    
    private IfStatement(Condition cond, Statement first)
    {
        this.cond= cond;
        this.thenPart= first;
    }
    
    public void execute(BoMappingContext context)
        throws SQLException, EpiBaseException
    {
        if (cond.evaluate(context))
        {
            thenPart.execute(context);
        }
        else if (elsePart != null)
        {
            elsePart.execute(context);
        }
    }

    /**
     * The condition is initialised with the connection only; the branches also get the scenario
     * id.
     */
    public void init(DBConnection connection, String scenarioId)
        throws SQLException
    {
        cond.init(connection);
        thenPart.init(connection, scenarioId);
        if (elsePart != null)
            elsePart.init(connection, scenarioId);
    }

    public void writeTo(StringBuilder builder)
    {
        builder.append("if ");
        cond.writeTo(builder);
        builder.append(" then\n");
        thenPart.writeTo(builder);
        if (elsePart != null)
        {
            builder.append("else\n");
            elsePart.writeTo(builder);
        }
        builder.append("end\n");
    }
    
    /**
     * Returns null when the next keyword is not "if", leaving the input for other statement
     * parsers. Otherwise it reads the condition up to "then", the then-branch, an optional
     * else-branch and the closing "end", in that order.
     */
    public static AbstractStatement parse(TriggerParser source)
        throws SyntaxException
    {
        source.skipSpace();
        if (!source.readKey("if"))
            return null;
        
        Condition cond= source.parseCondition("then");
        source.expect("then");
        Statement first= source.parseStatements();
        IfStatement result= new IfStatement(cond, first);
        // elsePart is assigned after construction because the constructor takes only the
        // then-branch.
        if (source.readKey("else"))
            result.elsePart= source.parseStatements();
        source.expect("end");
        return result;
    }
    
    public void validate(BlockNamespace varNames)
        throws ConfigurationException
    {
        cond.validateNames(varNames);
        thenPart.validate(varNames);
        if (elsePart != null)
            elsePart.validate(varNames);
    }
    
    /**
     * True if the condition or either branch uses varPath.
     */
    public boolean referencesVar(String varPath)
    {
        if (cond.referencesVar(varPath))
            return true;
        if (thenPart.referencesVar(varPath))
            return true;
        if (elsePart != null && elsePart.referencesVar(varPath))
            return true;
        return false;
    }
}

/*
 * Implements the "LOGGER.<level> expression" statement, which logs the value of an expression when
 * the trigger runs. Each message goes to the common runtime logger. Once init has obtained the
 * scenario's logger, the message also goes there. If that lookup fails with an IOException, only
 * the runtime logger receives messages.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;
import emds.log.context.EmdsLogger;
import emds.util.LogHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Script statement class.
 */
public class LogStatement
    extends AbstractStatement
{
    private static Logger logger= Logger.getLogger("emds.runtime.dbtarget");

    private Expression valueExpression;
    private Level logLevel;
    /**
     * Starts as the runtime logger; init replaces it with the logger for the scenario.
     */
    private Logger scenarioLogger;

    public LogStatement(Level logLevel, Expression expression)
    {
        this.logLevel= logLevel;
        this.valueExpression= expression;
        this.scenarioLogger= logger;
    }

    public void execute(BoMappingContext context)
        throws SQLException, EpiBaseException
    {
        Object value= valueExpression.evaluate(context);
        String strValue= (value == null) ? "NULL" : value.toString();
        // If getting the scenario logger failed it may be null or still the runtime logger, which
        // is written below.
        if (this.scenarioLogger != null && this.scenarioLogger != logger)
            this.scenarioLogger.log(logLevel, strValue);
        // Also send message to the common runtime logger
        logger.log(logLevel, strValue);
    }
    
    /**
     * Must run before execute for messages to reach the scenario logger; on IOException the field
     * keeps its previous value.
     */
    public void init(DBConnection connection, String scenarioId)
        throws SQLException
    {
        valueExpression.init(connection);
        try
        {
            scenarioLogger= EmdsLogger.getLogger(scenarioId);
        } 
        catch (IOException e) 
        {
            LogHelper.logError("Failed to get emds logger", e);
        }
    }
    
    public void writeTo(StringBuilder builder)
    {
        builder.append("LOGGER.");
        // Level names are upper case, so SEVERE is written back as "LOGGER.severe".
        builder.append(logLevel.getName().toLowerCase());
        builder.append(' ');
        valueExpression.writeTo(builder);
    }
    
    public static LogStatement parse(TriggerParser source, String endToken)
        throws SyntaxException
    {
        if (!source.readKeyword("LOGGER"))
            return null;
        source.expect('.', "expected point after LOGGER");
        String category= source.readKeyword(new String[]{"error","severe","warning", "info",
                                                         "config", "fine", "finer", "finest"});
        if (category == null)
            source.syntaxError("expected severe, warning, warning, info, config, fine, finer or finest after LOGGER");
        // "error" is an alias; it is stored as SEVERE, so writeTo prints it back as "severe".
        if (category.equals("error"))
            category= "severe";
        // The message is parsed as an additive expression that stops at endToken.
        Expression valueExpression= source.expectAddExpression(endToken);
        
        // Level.parse needs the upper-case name, e.g. "warning" becomes WARNING.
        return new LogStatement(Level.parse(category.toUpperCase()), valueExpression);
    }
    
    public void validate(BlockNamespace varNames)
        throws ConfigurationException
    {
        if (valueExpression != null)
            valueExpression.validate(varNames);
    }
    
    public boolean referencesVar(String varPath)
    {
        if (valueExpression != null && valueExpression.referencesVar(varPath))
            return true;
        return false;
    }
}

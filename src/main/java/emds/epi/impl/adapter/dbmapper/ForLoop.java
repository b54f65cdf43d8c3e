/*
 * Runs a command list repeatedly with a counter variable running from a fixed start value up to an
 * end bound read from the arguments. setArguments must come before execute: it resets the counter,
 * resolves the bound and keeps the variable container that execute writes the counter into.
 * Preparation, log level, variable declarations and state reporting are passed on to the body.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.List;
import java.util.logging.Level;

public class ForLoop extends Executable
{
	private static String className = ForLoop.class.getName();

	private String counterName;
	private String endParameter;
	private boolean statementPrepared;
	private Commandlist body;
    private int iCounter;
    private int startValue;
    private int maxCount;
    private VariableContainer arguments;

	public ForLoop(String filename, DBMapper owner, String counterName, int startValue, String endParameter, Commandlist body)
	{
		super(filename, owner);
		this.counterName=counterName;
		this.statementPrepared=false;
		this.startValue = startValue;
		this.endParameter = endParameter;
		this.body = body;
		iCounter = 0;
	}

    @Override
    protected void setLogLevel(Level logLevel)
    {
        super.setLogLevel(logLevel);
        body.setLogLevel(logLevel);
    }

    /**
     * Reports only the body's scripts; the loop's own file name is not added here.
     */
    public void addReferencedScripts(List<String> scriptNames)
    {
        body.addReferencedScripts(scriptNames);
    }
	@Override
	public void parseVariables()
	{
		// Declares the end-bound variable and those of the loops in the body; the counter variable
		// is set by execute.
		m_mapper.declareVariable(endParameter);
		body.parseVariables();
	}

	public String getIdent()
	{
		return "For loop in "+getName();
	}

	/**
	 * Appends the current counter value only once it is positive.
	 */
	public void addStateInfo(int state, AdapterDetailList stateProperties)
	{
		body.addStateInfo(state, stateProperties);
		if (iCounter > 0)
            stateProperties.addAdapterDetail("Info", "number of iterations", iCounter);
	}

	/**
	 * Idempotent until reset clears the flag, so repeated prepare calls prepare the body only
	 * once.
	 */
	public void prepare()
	throws EpiBaseException
	{
		if (statementPrepared)
			return;
		body.prepare();
		statementPrepared = true;
	}

	public void setArguments(VariableContainer arguments)
	throws TechnicalException
	{
        // The end parameter must be a Number or a numeric String; any other type fails the cast or
        // parse.
        iCounter = startValue;
		Object value = arguments.getVariable(endParameter);
		if (value instanceof Number)
		{
			Number nval = (Number)value;
			maxCount = nval.intValue();
		}
		else
		{
			String sval = (String)value;
			maxCount = Integer.parseInt(sval);
		}
        this.arguments = arguments;
		body.setArguments(arguments);
	}

	/**
	 * The bound is inclusive: start 1 and bound 3 run the body with 1, 2 and 3 and return 4. A
	 * start above the bound runs nothing and returns the start. Calling execute again without
	 * setArguments runs nothing, because the counter stays past the bound.
	 */
	public int execute()
	throws TechnicalException
	{
        Level oldLogLevel = execLogger.getLevel();
        // The per-unit log level applies only during the loop; finally restores the previous level
        // even if the body throws.
        execLogger.setLevel(m_currentLogLevel);
        execLogger.entering(className, "execute");
        try
        {
    		while (iCounter <= maxCount)
    		{
                arguments.setVariable(counterName, new Integer(iCounter));
    			body.execute();
    			iCounter++;
    		}
        }
        finally
        {
            execLogger.exiting(className, "execute");
            execLogger.setLevel(oldLogLevel);
        }
        return iCounter;
	}

	public void release()
	{
	}
	
	public void reset()
	{
		body.reset();
		statementPrepared = false;
	}
    
}

/*
 * Abstract base for the executable units a DBMapper runs: each unit keeps its script file name and
 * owning mapper, and subclasses supply the lifecycle steps setArguments, parseVariables, prepare,
 * execute, release and reset. The shared static loggers separate execution output from
 * configuration output. The STATE_* codes feed addStateInfo, which turns a state into a
 * human-readable detail naming the unit through getIdent. logStatistics is a static helper that
 * reports a count and its throughput.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Executable
{
	protected static Logger execLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.execution");
	protected static Logger configLogger = Logger.getLogger("emds.epi.impl.adapter.dbmapper.config");
	
	static final int STATE_FAILED = 4;		// muss höchste Zahl sein!
	static final int STATE_UPDATE_QUERIES = 3;
	static final int STATE_EXECUTING = 2;
	static final int STATE_PREPARING = 1;
	static final int STATE_FINISHED = 0;
	
    private String name;
	protected DBMapper m_mapper;
    /**
     * Starts at FINEST until setLogLevel changes it; subclasses such as ForLoop apply it to
     * execLogger only while they execute.
     */
    protected Level m_currentLogLevel = Level.FINEST;
	
    Executable(String filename, DBMapper owner)
	{
        name = filename;
        m_mapper = owner;
	}
	
    public String getName()
	{
		return name;
	}

    public DBMapper getOwner() { return m_mapper; }
	
    protected void setLogLevel(Level logLevel)
    {
        m_currentLogLevel = logLevel;
    }
    
	public abstract String getIdent();
    
	public abstract void setArguments(VariableContainer arguments)
	throws TechnicalException;
	
	public abstract void parseVariables();
	
	public abstract void prepare()
	throws EpiBaseException;
	
	public abstract int execute()
	throws TechnicalException;
	
	public abstract void release();

	public abstract void reset();
	
	/**
	 * Adds exactly one "state" detail for a known state code; any other value adds nothing.
	 */
	public void addStateInfo(int state, AdapterDetailList stateProperties)		
	{
		String currentExecName = getIdent();
		switch(state)
		{
			case Executable.STATE_FINISHED:
				stateProperties.addAdapterDetail("Info", "state", "work finished.");
				break;
			case Executable.STATE_PREPARING:
				stateProperties.addAdapterDetail("Info", "state", "preparing "+currentExecName);
				break;
			case Executable.STATE_EXECUTING:
				stateProperties.addAdapterDetail("Info", "state", "executing "+currentExecName);
				break;
			case Executable.STATE_UPDATE_QUERIES:
				stateProperties.addAdapterDetail("Info", "state", "update queries for "+currentExecName);
				break;
			case Executable.STATE_FAILED:
				stateProperties.addAdapterDetail("Info", "state", "stopped due to errors in "+currentExecName);
				break;
		}
	}
	
    public void skip()
    {
    }
    
    /**
     * Builds "<anzahl> <subject> <verb>", plus elapsed time and rate only when anzahl > 0.
     * Example: anzahl 251 over 125500 ms gives seconds 125.5, minutes 2 and restSeconds 5.5, so
     * the message ends "in 2 minutes, 5.5 seconds. 2 <subject>/second." The rate is skipped when
     * no time has elapsed, so it never divides by zero.
     */
    public static void logStatistics(String subject, String verb, Date startTime, int anzahl)
	{
		Date endTime = new Date();
		long dauer = endTime.getTime() - startTime.getTime();
		StringBuilder messageBuffer = new StringBuilder(200);
		messageBuffer.append(anzahl);
		messageBuffer.append(' ');
		messageBuffer.append(subject);
		messageBuffer.append(' ');
		messageBuffer.append(verb);
		if (anzahl > 0)
		{
			messageBuffer.append(" in ");
			float seconds = dauer / 1000.0f;
			int minutes = (int)(dauer / 60000L);
			if (minutes > 0)
			{
				messageBuffer.append(minutes);
				messageBuffer.append(" minutes, ");
			}
			// Subtracts the whole minutes already printed, so the seconds part stays below 60.
			float restSeconds = seconds - minutes*60;
			messageBuffer.append(restSeconds);
			messageBuffer.append(" seconds. ");
			if (seconds > 0.0f)
			{
				float total = anzahl;
				messageBuffer.append(Math.round(total/seconds));
				messageBuffer.append(' ');
				messageBuffer.append(subject);
				messageBuffer.append("/second.");
			}
		}
		String text = messageBuffer.toString();
		execLogger.info(text);
	}

    /**
     * Adds this unit's file name only if it is absent, so a name never appears twice however often
     * units from one file report.
     */
    public void addReferencedScripts(List<String> scriptNames)
    {
        if (!scriptNames.contains(name))
            scriptNames.add(name);
    }
}

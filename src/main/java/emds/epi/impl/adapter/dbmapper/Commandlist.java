package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * implements the DBMapper file processing command &lt;commandlist ...&gt;<br>
 * It can consist of &lt;sql ...&gt;, &lt;mapping ...&gt;,
 * &lt;mapping_table ...&gt;and &lt;commandlist ...&gt; <br>
 * 
 * A call of the &lt;commandlist ...&gt; may be guarded by conditions
 * 
 */
public class Commandlist extends Executable {

	/**
	 * Number of mappings updated; reported by addStateInfo only when greater than zero.
	 */
	private int mappingsUpdated;

	private ArrayList<Executable> callList;

	private ArrayList<String> commands;

	private Executable currentExecutable;

	/**
	 * Counts the non-skipped calls started in the current execute; it is the return value and is
	 * shown in state info while a call runs.
	 */
	private int callPos = 0;

	private VariableContainer arguments;

	public Commandlist(String name, DBMapper owner) {
		super(name, owner);
		mappingsUpdated = 0;
		commands = new ArrayList<String>(20);
		callList = new ArrayList<Executable>(20);
	}

	public void parseVariables() {
        // the for loops of the list declare their variables; the scripts it calls are
        // registered executables and declare their own
        for (Executable exec : callList) {
            if (exec instanceof ForLoop) exec.parseVariables();
        }
    }

	public void clear() {
		commands.clear();
		callList.clear();
	}

	public void add(String command, Executable exec) {
		commands.add(command);
		callList.add(exec);
	}

	public void addReferencedScripts(List<String> list) {
		for (Executable executable : callList) {
			executable.addReferencedScripts(list);
		}
	}

	public String getIdent() {
		return "Commandlist " + getName();
	}

	/**
	 * add info about the current state
	 * 
	 * @param prio
	 *            specifies which state info to return
	 * @param ad
	 *            the AdapterDetailsContainer to add to
	 */
	@Override
	public void addStateInfo(int prio, AdapterDetailList ad) {
		if (currentExecutable != null) {
			ad.addAdapterDetail("Info", "call position", callPos);
			currentExecutable.addStateInfo(prio, ad);
		} else {
			super.addStateInfo(prio, ad);
		}
		if (mappingsUpdated > 0) {
			ad.addAdapterDetail("Info", "mappings updated", mappingsUpdated);
		}
	}

	public void prepare() throws EpiBaseException {
		// Stops early once the mapper is no longer running. currentExecutable tracks the entry
		// being prepared so addStateInfo reports it.
		for (int n = 0; n < callList.size() && m_mapper.running; n++) {
			Executable exec = callList.get(n);
			currentExecutable = exec;
			exec.prepare();
		}
	}
	public void release() {
	}
    public void reset() {
        for (Executable exec : callList) {
            if (exec instanceof ForLoop) exec.reset();
        }
    }

	/**
	 * @param args
	 *            the actual process variables to fill in
	 * @throws TechnicalException
	 */
	@Override
	public void setArguments(VariableContainer args) throws TechnicalException {
		arguments = args;
	}

	/**
	 * execute the commands of this commandlist
	 * 
	 * @return the number of commands executed
	 * @throws TechnicalException
	 */
	public int execute() throws TechnicalException {
		// The logger level is switched to this list's level for the run and restored in the
		// finally block, even if a call throws.
		Level oldLevel = execLogger.getLevel();
		execLogger.setLevel(m_currentLogLevel);
		execLogger.entering(this.getClass().getName(), "execute");

		execLogger.info("executing " + getIdent());
		try {
			callPos = 0; // no calls executed yet
			// commands and callList are parallel lists, always filled together by add, so index n
			// names the same entry in both. The loop ends early when the mapper stops running.
			for (int n = 0; n < commands.size() && m_mapper.running; n++) {
				String command = commands.get(n);
				Executable exec = callList.get(n);
				currentExecutable = exec;
				// Arguments are passed on even to entries that are skipped or not run in verify
				// mode.
				exec.setArguments(arguments);

				// In verify mode no entry is executed or skipped, so execute returns 0.
				if (!m_mapper.verifyMode) {
					// SKIP entries only get skip() and do not count in callPos.
					if (command.equals("SKIP")) {
						exec.skip();
					} else {
						callPos++;
						// The argument text is built only when FINE is loggable, so normal runs
						// avoid the string work.
						if (execLogger.isLoggable(Level.FINE)) {
							StringBuilder sb = new StringBuilder(100);
							sb.append("call ");
							sb.append(exec.getIdent());
							sb.append(" with arguments: ");

							int count = 0;
							for (Map.Entry<String, Object> entry : arguments
									.getProperties().entrySet()) {
								if (count++ > 0)
									sb.append(", ");
								sb.append(entry.getKey());
								sb.append(": ");
								sb.append(entry.getValue());
							}
							execLogger.fine(sb.toString());

						}
						exec.execute();
						// When the mapper allows it, each executed call is committed on its own.
						if(m_mapper.allowesIntermediateCommits()){
							m_mapper.tryCommit();
						}
					}
				}
			}

			return callPos;
		} finally {
			execLogger.exiting(this.getClass().getName(), "execute");
			execLogger.setLevel(oldLevel);
		}

	}

	/**
	 * sets the log level for this commandlist and for all called executables
	 * that are not mappings
	 * 
	 * @param level
	 */
	@Override
	protected void setLogLevel(Level level) {
		super.setLogLevel(level);
		for (Executable exec : callList) {
			// Mappings keep their own log level and are not overridden here.
			if(!(exec instanceof Mapping)){
				exec.setLogLevel(level);
			}
		}
	}

}

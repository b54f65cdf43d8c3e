// Stand-in for the platform's emds.epi.decl.server.timer.TimerJob: a job the timer service runs on a
// timing.
package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

public interface TimerJob extends Serializable {

	void execute() throws EpiBaseException;

	String getIdentifier();

	String getDescription();

	boolean reExecuteOnError();

	boolean isBoundToOriginalNode();

	String inferTargetNode();

	boolean isGloballyUniqueTimer();
}

// Stand-in for the platform's emds.epi.impl.timer.SynchronizedTimerJob: runs a channel's timer job
// one run at a time, each run in a runtime context that is committed when the run succeeds and
// rolled back when it fails.
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;


public class SynchronizedTimerJob implements TimerJob {

	private static final long serialVersionUID = 1L;

	private final TimerJob job;
	private final Reference<?> owner;

	public SynchronizedTimerJob(TimerJob job, Reference<?> owner) {
		this.job = job;
		this.owner = owner;
	}

	@Override
	public synchronized void execute() throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try {
			job.execute();
			handle.commit();
		}
		finally {
			handle.close();
		}
	}

	@Override
	public String getIdentifier() {
		return job.getIdentifier();
	}

	@Override
	public String getDescription() {
		return job.getDescription() + " of " + owner;
	}

	@Override
	public boolean reExecuteOnError() {
		return job.reExecuteOnError();
	}

	@Override
	public boolean isBoundToOriginalNode() {
		return job.isBoundToOriginalNode();
	}

	@Override
	public String inferTargetNode() {
		return job.inferTargetNode();
	}

	@Override
	public boolean isGloballyUniqueTimer() {
		return job.isGloballyUniqueTimer();
	}
}

// Stand-in for the platform's emds.epi.decl.server.timer.TimerService: runs timer jobs on their
// timings, one run at a time per job, until they are unregistered.
package emds.epi.decl.server.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class TimerService {

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "timer service");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	/** Runs the job now and then each period of the timer. */
	public void registerTimerJob(TimerJob job, QName owner, PeriodicallyTimerBase timer, QName timingKey) {
		Runnable run = () -> {
			try {
				job.execute();
			}
			catch (Exception e) {
				Logger.getLogger("emds.epi.timer").log(Level.SEVERE, "timer job " + job.getIdentifier() + " failed", e);
			}
		};
		jobs.put(job.getIdentifier(), scheduler.scheduleWithFixedDelay(run, 0, timer.getPeriodMillis(), TimeUnit.MILLISECONDS));
	}

	public void unRegisterTimerEvent(String jobIdentifier) {
		ScheduledFuture<?> future = jobs.remove(jobIdentifier);
		if (future != null)
			future.cancel(false);
	}
}

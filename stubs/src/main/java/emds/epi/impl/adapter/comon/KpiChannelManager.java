// Stand-in for the platform's emds.epi.impl.adapter.comon.KpiChannelManager: counts a channel's
// invocations for the platform's key performance figures.
package emds.epi.impl.adapter.comon;

import java.util.concurrent.atomic.AtomicLong;

public class KpiChannelManager {

	private final AtomicLong started = new AtomicLong();
	private final AtomicLong ok = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();

	public void onInvocationStart() {
		started.incrementAndGet();
	}

	public void onInvocationOk() {
		ok.incrementAndGet();
	}

	public void onInvocationErr() {
		failed.incrementAndGet();
	}

	public void onResetChannel() {
		started.set(0);
		ok.set(0);
		failed.set(0);
	}

	@Override
	public String toString() {
		return "started " + started + ", ok " + ok + ", failed " + failed;
	}
}

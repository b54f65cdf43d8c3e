// Stand-in for the platform's emds.epi.impl.timer.TimerJobIDGenerator.
package emds.epi.impl.timer;

import java.util.concurrent.atomic.AtomicLong;

public final class TimerJobIDGenerator {

	private static final AtomicLong NEXT = new AtomicLong(1);

	private TimerJobIDGenerator() {
	}

	public static String generateID(String prefix) {
		return prefix + NEXT.getAndIncrement();
	}
}

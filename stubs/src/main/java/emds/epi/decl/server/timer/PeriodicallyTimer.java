// Stand-in for the platform's emds.epi.decl.server.timer.PeriodicallyTimer: fires once each period.
package emds.epi.decl.server.timer;

import emds.util.Duration;

public class PeriodicallyTimer extends PeriodicallyTimerBase {

	private final String name;
	private final int repetitions;
	private final Duration period;

	/**
	 * @param repetitions how often it fires, -1 for ever (not kept apart here)
	 */
	public PeriodicallyTimer(String name, int repetitions, Duration period) {
		this.name = name;
		this.repetitions = repetitions;
		this.period = period;
	}

	@Override
	public long getPeriodMillis() {
		return period.toMillis();
	}

	@Override
	public String toString() {
		return name + " every " + period + (repetitions >= 0 ? ", " + repetitions + " times" : "");
	}
}

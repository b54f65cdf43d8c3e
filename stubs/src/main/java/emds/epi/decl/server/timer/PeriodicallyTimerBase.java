// Stand-in for the platform's emds.epi.decl.server.timer.PeriodicallyTimerBase: a timing that fires
// periodically.
package emds.epi.decl.server.timer;

public abstract class PeriodicallyTimerBase implements Cloneable {

	/** The time between two firings. */
	public abstract long getPeriodMillis();

	@Override
	public PeriodicallyTimerBase clone() throws CloneNotSupportedException {
		return (PeriodicallyTimerBase) super.clone();
	}
}

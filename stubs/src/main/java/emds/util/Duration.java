// Stand-in for the platform's emds.util.Duration: an amount of a time unit, as the timers use it.
package emds.util;

public class Duration implements Cloneable {

	private final int amount;
	private final TimeUnit unit;

	public Duration(int amount, TimeUnit unit) {
		this.amount = amount;
		this.unit = unit;
	}

	public long toMillis() {
		return unit.toMillis(amount);
	}

	@Override
	public String toString() {
		return amount + " " + unit.name().toLowerCase() + (amount == 1 ? "" : "s");
	}
}

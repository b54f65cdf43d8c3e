// Stand-in for the platform's emds.util.TimeUnit: the unit of a Duration.
package emds.util;

public enum TimeUnit {
	MILLISECOND(1L), SECOND(1000L), MINUTE(60000L), HOUR(3600000L), DAY(86400000L);

	private final long millis;

	TimeUnit(long millis) {
		this.millis = millis;
	}

	public long toMillis(long amount) {
		return amount * millis;
	}
}

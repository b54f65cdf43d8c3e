package emds.epi.impl.adapter.database.bo;

import java.sql.Types;
import java.util.Date;

import javax.xml.datatype.Duration;

/**
 * Writes a duration as its number of seconds.
 */
public class DurationToInt implements TypeConverter {

    /** The start the length of durations in months and years is counted from. */
    private static final Date EPOCH = new Date(0);

    @Override
    public int getSQLType() {
        return Types.INTEGER;
    }

    public Number toNumber(Duration duration) {
        // getTimeInMillis(EPOCH) adds the duration to January 1970, so months and years get that
        // calendar's lengths: P1M counts 31 days, 2678400 seconds. Integer division drops the
        // rest: 1500 ms gives 1 and -1500 ms gives -1.
        return Long.valueOf(duration.getTimeInMillis(EPOCH) / 1000L);
    }

    @Override
    public Object convert(Object value) {
        // Null and anything that is not a Duration pass through unchanged.
        return (value instanceof Duration) ? toNumber((Duration) value) : value;
    }
}

package emds.epi.impl.adapter.database.bo;

/**
 * Writes a time as text "HH.mm.ss".
 */
public class TimeToString extends DateToString {

    public TimeToString() {
        // Dots, not colons, separate the fields, e.g. 13.05.09.
        super("HH.mm.ss");
    }
}

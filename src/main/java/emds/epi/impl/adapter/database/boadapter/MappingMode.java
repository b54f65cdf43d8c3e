package emds.epi.impl.adapter.database.boadapter;

/**
 * Defines the mapping mode of a table in an object to table mapping.
 * 
 * The modes REPLICATE_CHANGES and UPDATE_CHANGES enable change tracing: the values from
 * the client are compared with the values from the database to determine whether the
 * record has changed.
 */
public enum MappingMode {
    REPLICATE,

    INSERT,

    UPDATE,

    INSERTNEW,

    /**
     * The two CHANGES modes are the only ones that switch on change tracing in DataTracing.
     */
    REPLICATE_CHANGES,

    UPDATE_CHANGES;

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        // Provides display labels; use name() or valueOf for the constant names, because these
        // labels do not round-trip through valueOf.
        String text;
        switch (this) {
            case REPLICATE:
                text = "Replicate";
                break;
            case INSERT:
                text = "Insert";
                break;
            case UPDATE:
                text = "Update";
                break;
            case INSERTNEW:
                text = "Insert new";
                break;
            case REPLICATE_CHANGES:
                text = "Replicate changes";
                break;
            case UPDATE_CHANGES:
                text = "Update changes";
                break;
            default:
                // Not reachable while every constant has its own case; it covers constants added
                // later.
                text = name().toLowerCase();
                break;
        }
        return text;
    }
}

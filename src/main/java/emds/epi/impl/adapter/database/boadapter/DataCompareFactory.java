package emds.epi.impl.adapter.database.boadapter;

import emds.epi.impl.adapter.database.DBInfo;

/**
 * Factory for DataCompare objects.
 */
public class DataCompareFactory implements DataTraceFactory {
    private DataCompare dataCompare;

    /**
     * Initializes the factory object for a specific database.
     * 
     * @param dbInfo
     *            database connection information
     */
    public void initialize(DBInfo dbInfo) {
        // On Oracle an empty string is stored as null, so the two cannot be told apart there.
        boolean nullDiffersFromEmptyString = !dbInfo.isDBType("Oracle");
        dataCompare = new DataCompare(nullDiffersFromEmptyString);
    }

    @Override
    public DataCompare getTracerForTableMapping(TableMapping tableMapping) {
        // Every table mapping shares the one instance built by initialize; before that call this
        // returns null.
        return dataCompare;
    }
}

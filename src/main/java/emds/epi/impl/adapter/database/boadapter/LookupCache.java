package emds.epi.impl.adapter.database.boadapter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * Handles caching of selection statement results.
 * 
 * Values are cached separately for each select statement, each cache limited to the 50
 * most recently used values.
 */
public class LookupCache {
    /** Caches maps of values, separate map for each select statement. */
    private Map<String, LRUMap> statementCache = new HashMap<>();

    /**
     * Clears the cache.
     */
    public void clear() {
        statementCache.clear();
    }

    /**
     * Gets the cache map for some statement.
     * 
     * @param selectStatement
     *            the select statement
     * @return the cache map for the given statement
     */
    public LRUMap getValueCache(String selectStatement) {
        LRUMap valueCache = statementCache.get(selectStatement);
        // Each statement gets its own cache the first time it is used, holding at most 50 entries,
        // with the least recently used dropped first.
        if (valueCache == null) {
            // The cache size of 50 is fixed here, and maps are never removed except by clear.
            valueCache = new LRUMap(50);
            statementCache.put(selectStatement, valueCache);
        }
        return valueCache;
    }
}

package emds.epi.impl.adapter.database.boadapter;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;

/**
 * Special case of Collection's LRUMap needed to close JDBC statements when
 * the map entry is removed
 *
 */
public class BaseStatementLRUMap extends LRUMap
{
    /**
     * svuid
     */
    private static final long serialVersionUID = 1L;


    /**
     * Creates a new LRUMap with a maximum capacity of <code>cacheSize</code>and
     * the default load factor and scan policy.
     *
     * @param cacheSize  the maximum size of the cache
     */
    public BaseStatementLRUMap(int cacheSize)
    {
        super(cacheSize);
    }

    /**
     * Creates a new LRUMap with a maximum capacity of <code>cacheSize</code>,
     * the default load factor, and scan policy.
     *
     * @param cacheSize  the maximum size of the cache
     * @param scanUntilRemovable  scan until a removeable entry is found, default false
     */
    public BaseStatementLRUMap(int cacheSize, boolean scanUntilRemovable)
    {
        super(cacheSize, scanUntilRemovable);
    }

    /**
     * Creates a new LRUMap with a maximum capacity of <code>cacheSize</code>,
     * the specified load factor and scan policy.
     *
     * @param cacheSize  the maximum size of the cache
     * @param loadFactor  the load factor
     */
    public BaseStatementLRUMap(int cacheSize, float loadFactor)
    {
        super(cacheSize, loadFactor);
    }

    /**
     * Creates a new LRUMap with the specified capacity, load factor, and scan policy.
     *
     * @param cacheSize  the maximum size of the cache
     * @param loadFactor  the load factor
     * @param scanUntilRemovable  scan until a removeable entry is found, default false
     */
    public BaseStatementLRUMap(int cacheSize, float loadFactor, boolean scanUntilRemovable)
    {
        super(cacheSize, loadFactor, scanUntilRemovable);
    }

    /**
     * Eviction closes the evicted statement's JDBC resources; returning true lets the map drop the
     * entry. A statement still held by a caller after eviction is closed under it.
     */
    @Override
    protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry)
    {
        // Every value in this map must be a BaseSQLStatement, otherwise eviction fails with a
        // ClassCastException.
        BaseSQLStatement stat = (BaseSQLStatement)entry.getValue();
        stat.close();
        return(true);
    }

}

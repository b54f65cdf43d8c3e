package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;
import java.util.SortedSet;

/**
 * Interface for tracing data changes.
 * 
 * Data tracer compares new client data with data from database and records the changes if
 * some attribute values differ.
 */
public interface DataTracer {
    /**
     * Compares the data for a specific table mapping entry.
     * 
     * @param targetRecordExists
     *            true if the target record already exists, false otherwise
     * @param compareAttributes
     *            the names of the attributes that should be compared
     * @param dbValues
     *            maps the attribute names to the current values from database
     * @param context
     *            gives access to the mapping context (bo values from client)
     * @return true if the values have changed, false otherwise
     * @throws EpiBaseException
     *             on error
     */
    boolean compareData(boolean targetRecordExists, SortedSet<String> compareAttributes,
            Map<String, Object> dbValues, BoMappingContext context) throws EpiBaseException;
}

package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Factory for data tracer objects.
 */
public interface DataTraceFactory {
    /**
     * Gets the tracer object for a specific table mapping.
     * 
     * @param tableMapping
     *            the table mapping
     * @return the data tracer to use
     * @throws EpiBaseException
     *             if the data tracer can't be prepared
     */
    DataTracer getTracerForTableMapping(TableMapping tableMapping) throws EpiBaseException;
}

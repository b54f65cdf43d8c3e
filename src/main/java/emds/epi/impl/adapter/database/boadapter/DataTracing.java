package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;

/**
 * Handles change tracing.
 * 
 * When filling data, it has to be determined which records really have changed, depending
 * on the {@link MappingMode}. For table mapping modes {@link MappingMode#UPDATE_CHANGES}
 * and {@link MappingMode#REPLICATE_CHANGES} that is done by comparing the data values from
 * database with the corresponding values from client.
 */
public final class DataTracing {
    private DataCompareFactory defaultLogger;
    private ValuemationHistoryFactory history;

    /**
     * Constructor.
     */
    public DataTracing() {
        defaultLogger = new DataCompareFactory();
        history = new ValuemationHistoryFactory();
    }

    /**
     * Initializes change tracing.
     * 
     * @param config
     *            the configuration
     * @return true if change tracing is switched on
     */
    public boolean initialize(BoDatabaseTargetConfig config) {
        // Tracing is on as soon as any table uses a change-comparing mode.
        for (MappingMode mode : config.getMappingModes().values()) {
            if (mode == MappingMode.UPDATE_CHANGES || mode == MappingMode.REPLICATE_CHANGES) {
                return true;
            }
        }
        // Without such a mode the history tracer is dropped, so getDataTracer always falls back to
        // the default comparer.
        history = null;
        return false;
    }

    /**
     * Sets the current database connections.
     * 
     * @param configConnection
     *            connection for configuration schema
     * @param targetConnection
     *            connection for target schema
     * @return true if successful, false otherwise
     */
    public boolean setConnections(Connection configConnection, DBConnection targetConnection) {
        // The default comparer is always prepared, even when history is off, because getDataTracer
        // falls back to it.
        defaultLogger.initialize(targetConnection);
        if (history == null) {
            return false;
        }
        if (history.initialize(targetConnection, configConnection)) {
            return true;
        }
        // If history cannot start, its resources are freed before it is dropped, so tracing
        // carries on with the default comparer only.
        releaseResources();
        history = null;
        return false;
    }

    /**
     * Releases all database resources.
     */
    public void releaseResources() {
        if (history != null) {
            history.releaseResources();
        }
    }

    /**
     * Gets the data tracer object for a specific table mapping.
     * 
     * @param tableMapping
     *            the table mapping
     * @return the data tracer to use for that table mapping
     * @throws EpiBaseException
     *             if the data tracer can't be prepared
     */
    public DataTracer getDataTracer(TableMapping tableMapping) throws EpiBaseException {
        // History is used only for mappings that compare changes and only when it yields a tracer;
        // otherwise the default comparer applies.
        if (history != null && tableMapping.comparesChanges()) {
            DataTracer result = history.getTracerForTableMapping(tableMapping);
            if (result != null) {
                return result;
            }
        }
        return defaultLogger.getTracerForTableMapping(tableMapping);
    }
}

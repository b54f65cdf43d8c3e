package emds.epi.impl.adapter.database.boadapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * abstract base class for classes that might report changes of data values
 */
public abstract class AbstractDataTracer implements DataTracer
{
    /**
     * Logger für Verfolgung von Veränderungen an den Datenwerten
     */
    protected static Logger logger = Logger.getLogger("emds.runtime.dbtarget.tracing"); //$NON-NLS-1$

    /**
     * marker that indicates whether empty string values and NULL values are interpreted differently
     */
    protected final boolean nullDiffersFromEmptyString;

    /**
     * init instance
     * @param nullDiffersFromEmptyString <code>true</code> if empty string and null are differentiated
     */
    protected AbstractDataTracer(boolean nullDiffersFromEmptyString)
    {
        this.nullDiffersFromEmptyString = nullDiffersFromEmptyString;
    }


    /**
     * log value changes as needed
     *
     * @param boId identifier of modified object
     * @param attrName name of modified attribute
     * @param oldValue value before modification
     * @param newValue new value
     */
    protected void logChange(Object boId, String attrName, Object oldValue, Object newValue)
    {
        // Build nothing unless CONFIG is enabled, so a traced change costs only this level check
        // when tracing is off.
        if (!logger.isLoggable(Level.CONFIG))
            return;
        StringBuilder builder = new StringBuilder(100);
        if (boId != null)
        {
            builder.append("object id "); //$NON-NLS-1$
            builder.append(boId);
            builder.append(": "); //$NON-NLS-1$
        }
        builder.append(attrName);
        builder.append(" changed"); //$NON-NLS-1$
        // A null old or new value drops its whole clause, so "x changed to 5" means the old value
        // was null, not empty.
        if (oldValue != null)
        {
            builder.append(" from "); //$NON-NLS-1$
            builder.append(oldValue);
        }
        if (newValue != null)
        {
            builder.append(" to "); //$NON-NLS-1$
            builder.append(newValue);
        }
        logger.config(builder.toString());
    }

}

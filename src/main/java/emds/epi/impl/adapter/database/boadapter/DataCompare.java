package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.ConfigurationException;

import java.math.BigDecimal;
import java.util.Map;
import java.util.SortedSet;

/**
 * Compares values from two records.
 */
public class DataCompare extends AbstractDataTracer {
    /**
     * Constructor is called from DataCompareFactory.
     * 
     * @param nullDiffersFromEmptyString
     *            if false null and empty strings are handled as undistinguishable
     */
    public DataCompare(boolean nullDiffersFromEmptyString) {
        super(nullDiffersFromEmptyString);
    }

    @Override
    public boolean compareData(boolean targetRecordExists, SortedSet<String> compareAttributes,
            Map<String, Object> dbValues, BoMappingContext context) throws ConfigurationException {
        // A record that does not exist yet always counts as changed, so no attribute is compared.
        if (!targetRecordExists) {
            return true;
        }
        // Stays null here, so every change is logged without a BO id.
        Object boId = null;
        for (String attributeName : compareAttributes) {
            Object dbValue = dbValues.get(attributeName);
            Object value = context.getAdjustedValue(attributeName);
            // A missing client value counts as changed only if the database holds a value (an
            // empty one only where null differs from empty).
            if (value == null) {
                if (dbValue != null && (nullDiffersFromEmptyString || !"".equals(dbValue))) {
                    logChange(boId, attributeName, dbValue, value);
                    return true;
                }
            } else if (value instanceof BigDecimal) {
                if (dbValue instanceof BigDecimal) {
                    // Trailing zeros are stripped so that scale alone is not a change: 1.50 and
                    // 1.5 are equal, while BigDecimal.equals would treat them as different.
                    boolean isEqual = ((BigDecimal) value).stripTrailingZeros()
                            .equals(((BigDecimal) dbValue).stripTrailingZeros());
                    if (!isEqual) {
                        logChange(boId, attributeName, dbValue, value);
                        return true;
                    }
                } else {
                    // A BigDecimal client value against a database value of another type, or null,
                    // always counts as changed.
                    logChange(boId, attributeName, dbValue, value);
                    return true;
                }
            } else {
                // always compare case sensitive
                if (!value.equals(dbValue)) {
                    String newValue = value.toString();
                    // When null and empty string are treated alike, an empty client value against
                    // a database null is skipped rather than reported.
                    if (!nullDiffersFromEmptyString && newValue.length() <= 0 && dbValue == null) {
                        continue;
                    }
                    logChange(boId, attributeName, dbValue, value);
                    return true;
                }
            }
        }
        // Reached only when every compared attribute matched, or when the set of attributes is
        // empty.
        return false;
    }
}

/*
 * Compares new values against the existing database values attribute by attribute and reports
 * whether anything changed. For audited attributes it also writes one row per change into the
 * bank-specific Valuemation history table. The factory creates it with the audited attribute set
 * and a prepared insert statement, and initAttributes must run before compareData to resolve the
 * object id, client and change-user attribute names. Each history row takes a fresh change number
 * from the factory, and releaseResources closes the insert statement.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.ResourceHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

/**
 * This class implements change tracking when the Orchestra-Db database writer
 * is configured for a Valuemation-Systems database.
 */
public class ValuemationHistoryLogger extends AbstractDataTracer {
	private ValuemationHistoryFactory history;
	private final int boTypeId;
	private final String boTypeName;
	/**
	 * Attribute names resolved by initAttributes; compareData needs them to be set.
	 */
	private String boIdAttr;
	private String vmClientAttr;
	private String chgUserAttr;
	/**
	 * Audited attribute names; changes to other attributes still mark the record as changed but
	 * write no history row.
	 */
	private Set<String> loggedAttributes;
	private PreparedStatement insertStatement;

	/**
	 * @param history
	 * @param nullDiffersFromEmptyString
	 * @param boTypeId
	 * @param boTypeName
	 * @param bankId
	 * @param historyAttrs
	 * @throws SQLException
	 */
	public ValuemationHistoryLogger(ValuemationHistoryFactory history, boolean nullDiffersFromEmptyString, int boTypeId, String boTypeName, int bankId, Set<String> historyAttrs) throws SQLException {
		super(nullDiffersFromEmptyString);
		this.history = history;
		this.boTypeId = boTypeId;
		this.boTypeName = boTypeName;
		this.loggedAttributes = historyAttrs;
		this.insertStatement = history.getInsertStatement(bankId, boTypeName);
	}

	public void releaseResources() {
		ResourceHelper.close(insertStatement);
	}

	/**
	 * Initialize relevant attribute names by looking up special names in
	 * the table mapping.
	 * @param tableMapping
	 * @throws EpiBaseException
	 */
	public void initAttributes(TableMapping tableMapping) throws EpiBaseException {
		this.boIdAttr = tableMapping.getObjectIdAttribute();
		// The client and change-user attribute names are fixed; initAttributes only checks that
		// the table mapping defines them and throws ConfigurationException otherwise.
		this.vmClientAttr = "client";
		if (tableMapping.lookupColumnDef(this.vmClientAttr) == null) {
			throw new ConfigurationException("No client attribute defined for table " + tableMapping.getTableName());
		}
		this.chgUserAttr = "USERCHG";
		if (tableMapping.lookupColumnDef(this.chgUserAttr) == null) {
			throw new ConfigurationException("No attribute " + this.chgUserAttr + " defined for table " + tableMapping.getTableName());
		}
	}

	/**
	 * Fetch the value of an attribute from the mapping context,
	 * prefering the adjusted value.
	 * @param attrName
	 * @param context
	 * @return
	 * @throws ConfigurationException
	 */
	private static String getValue(String attrName, BoMappingContext context) throws ConfigurationException {
		// The adjusted value takes precedence and the predefined value is the fallback; a missing
		// value, or one whose text is empty such as USERCHG mapped to "", throws.
		Object value = context.getAdjustedValue(attrName);
		if (value == null) {
			value = context.getPredefinedValue(attrName);
		}
		String result = "";
		if (value != null) {
			result = value.toString();
		}
		if (result.isEmpty()) {
			throw new ConfigurationException("missing required attribute " + attrName);
		}
		return result;
	}

	@Override
	public boolean compareData(boolean targetRecordExists, SortedSet<String> compareAttributes, Map<String, Object> dbValues, BoMappingContext context) throws EpiBaseException {
		// Client, user and object id are required even when no attribute turns out to have
		// changed, so a missing one fails the whole comparison.
		String chgUser = getValue(this.chgUserAttr, context);
		String vmClient = getValue(this.vmClientAttr, context);
		Object boId = context.getAdjustedValue(this.boIdAttr);
		if (boId == null) {
			throw new ConfigurationException("missing object id attribute " + this.boIdAttr);
		}

		boolean changed = false;
		for (String attributeName : compareAttributes) {
			boolean logChange = this.loggedAttributes.contains(attributeName);
			if (! logChange && logger.isLoggable(Level.FINE)) {
				logger.fine("change of attribute " + attributeName + " is not logged");
			}
			// Once changed is true, unaudited attributes are skipped because they can no longer
			// affect the result; audited ones are still checked so that each audited change gets
			// its history row.
			if (changed && ! logChange) {
				continue;
			}
			Object value = context.getAdjustedValue(attributeName);
			if (targetRecordExists) {
				Object dbValue = dbValues.get(attributeName);
				if (value == null) {
					// A null new value counts as a deletion only if the mapping uses the attribute
					// and the database holds a value; otherwise nothing is recorded.
					if (! context.isUsed(attributeName) || dbValue == null) {
						continue;
					}
					if (logChange) {
						this.addChange("D", vmClient, chgUser, boId, attributeName, dbValue.toString(), null);
					}
					changed = true;
					this.logChange(boId, attributeName, dbValue, null);
				} else if (value instanceof BigDecimal) {
					// Trailing zeros are stripped on both sides so that scale alone is not a
					// change: 1.50 and 1.5 compare equal.
					BigDecimal newValue = ((BigDecimal) value).stripTrailingZeros();
					boolean isEqual = false;
					String oldValue = null;
					if (dbValue != null) {
						if (dbValue instanceof BigDecimal) {
							BigDecimal dbDecValue = ((BigDecimal) dbValue).stripTrailingZeros();
							oldValue = dbDecValue.toString();
							isEqual = newValue.equals(dbDecValue);
						} else if (dbValue instanceof Number) {
							oldValue = dbValue.toString();
							String newStrVal = newValue.toString();
							isEqual = newStrVal.equals(oldValue);
						} else {
							// A non-numeric stored value never equals a decimal, so this branch
							// always records an update.
							oldValue = dbValue.toString();
						}
					}
					if (!isEqual) {
						if (logChange) {
							this.addChange("U", vmClient, chgUser, boId, attributeName, oldValue, newValue.toString());
						}
						changed = true;
						this.logChange(boId, attributeName, oldValue, newValue);
					}
				} else {
					if (dbValue == null) {
						String newValue = value.toString();
						// An empty new string over a NULL writes no history row, and it counts as
						// a change only when NULL and the empty string differ, that is, not on
						// Oracle.
						if (logChange && newValue.length() > 0) {
							this.addChange("U", vmClient, chgUser, boId, attributeName, null, newValue);
						}
						if (this.nullDiffersFromEmptyString || newValue.length() > 0) {
							changed = true;
							this.logChange(boId, attributeName, null, value);
						}
					} else {
						// Uses equals of the new value, so values of different Java types count as
						// changed.
						if (!value.equals(dbValue)) {
							if (logChange) {
								String newValue = value.toString();
								// Clearing a value to the empty string is recorded as a deletion
								// "D"; any other new text is recorded as an update "U".
								String chgType = newValue.isEmpty() ? "D" : "U";
								this.addChange(chgType, vmClient, chgUser, boId, attributeName, dbValue.toString(), newValue);
							}
							changed = true;
							this.logChange(boId, attributeName, dbValue, value);
						}
					}
				}
			} else {
				// value is inserted into a new target record
				if (value != null) {
					// For new records, null values are skipped, and non-empty values get an "I"
					// row when the attribute is audited.
					String newValue = value.toString();
					if (logChange && newValue.length() > 0) {
						this.addChange("I", vmClient, chgUser, boId, attributeName, null, newValue);
					}
					if (this.nullDiffersFromEmptyString || newValue.length() > 0) {
						changed = true;
						this.logChange(boId, attributeName, null, value);
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Insert valuemation history record.
	 * @param chgType D=deleted, U=updated, I=inserted
	 * @param vmClient logical client
	 * @param chgUser user who made the data change
	 * @param boId
	 * @param attrName
	 * @param oldValue
	 * @param newValue
	 * @throws EpiBaseException
	 */
	private void addChange(String chgType, String vmClient, String chgUser, Object boId, String attrName, String oldValue, String newValue) throws EpiBaseException {
		try {
			// Each history row uses its own change number, fetched before the parameters are
			// bound.
			int chgId = this.history.getNextChangeNumber();
			// The object id fills both BO_ID and BO_MONIKER_BEGIN; the nine parameters follow the
			// column order set in the factory's insert statement, after BOTYPE_NAME.
			this.insertStatement.setObject(1, boId);
			this.insertStatement.setObject(2, boId);
			this.insertStatement.setString(3, vmClient);
			this.insertStatement.setString(4, attrName);
			this.insertStatement.setString(5, oldValue);
			this.insertStatement.setString(6, newValue);
			this.insertStatement.setString(7, chgType);
			this.insertStatement.setString(8, chgUser);
			this.insertStatement.setInt(9, chgId);
			this.insertStatement.execute();
		} catch (SQLException e) {
			// SQL errors from numbering or inserting are passed on as TechnicalException.
			throw new TechnicalException("failed to insert history record", e, true);
		}
	}
}

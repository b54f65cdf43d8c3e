/*
 * Parses and runs a trigger SELECT that yields a single value: column 1 of the first row. parse
 * keeps the text up to the stop token and spots a trailing 'using cache'. Cached queries build
 * their parameter values from the context, use that list as the key of an LRU map held in the
 * connection's lookup cache for the table and prepared text, and store a sentinel so that empty
 * results are cached too. Uncached queries bind through bindParameter.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.LookupCache;
import emds.epi.impl.util.ResourceHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.LRUMap;

public class SQLQuery  extends AbstractSQLStatement
{
	/**
	 * Set by parse when the text ends in 'using cache'; it selects the cached path in
	 * executeLookup.
	 */
	private final boolean cached;
	
	public SQLQuery(String text, boolean cached)
	{
		super(text);
		this.cached = cached;
	}
	
	public static SQLQuery parse(TriggerParser source, String stopToken)
		throws SyntaxException
	{
		// Only text that starts at 'select' is a query; a null return lets the caller try other
		// forms.
		if (!source.at("select")) {
			return null;
		}
		
		String text = source.readUntil(stopToken);
		String lowerText = text.toLowerCase();
				
		boolean cached = false;
		// Only the last 'using' counts, and only when the trimmed, lower-cased rest is exactly
		// 'cache'. For example, 'select a from t using cache' becomes 'select a from t ' with
		// cached true. The check uidx > 0 ignores text that starts with 'using'.
		int uidx = lowerText.lastIndexOf("using");
		if (uidx > 0) {
			String rest = lowerText.substring(uidx + 5).trim();
			cached = rest.equals("cache");
			if (cached) {
				text = text.substring(0, uidx);
			}
		}
		
		return new SQLQuery(text, cached);
	}

	public boolean isCached()
	{
		return cached;
	}

	/**
	 * Each attribute takes its adjusted value, or its predefined value when that is null. The list
	 * follows attrNames order, so entry i binds to parameter i+1.
	 */
	public List<Object> getParameterValues(BoMappingContext context)
		throws ConfigurationException
	{
		List<Object> result = new ArrayList<Object>();
		
		for (String attrName : attrNames) {
			Object columnValue = context.getAdjustedValue(attrName);
			if (columnValue == null) {
				columnValue = context.getPredefinedValue(attrName);
			}
			result.add(columnValue);
		}

		return result;
	}
	
	/**
	 * Sentinel stored for a query that gives no row or a null column, so a cached empty result can
	 * be told apart from a key not yet looked up. It is compared by identity.
	 */
	private static String NULL_VALUE = "<null>";
	
	public Object executeLookup(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		Object result = null;
		
		if (isCached()) {
			List<Object> parameterValues = getParameterValues(context);
			String selectStatement = getPreparedText();
			LookupCache lookupStatementCache = connection.lookup(tableName);
			LRUMap valueCache = lookupStatementCache.getValueCache(selectStatement);
			// The list of parameter values itself is the cache key, so equal lists hit the same
			// entry.
			result = valueCache.get(parameterValues);
			if (result == null) {
				// The values already computed for the key are the ones bound, so the stored result
				// matches its key.
				ResultSet resSet = executeQuery(context, parameterValues);
				try {
					if (resSet != null && resSet.next()) {
						result = resSet.getObject(1);
					}			
					if (result == null) {
						result = NULL_VALUE;
					}
					valueCache.put(parameterValues, result);
				}
				finally {
					ResourceHelper.close(resSet);
				}
			}
			// The identity check turns the sentinel back into null.
			return (result == NULL_VALUE) ? null : result;		
		}
		
		// The uncached path binds through bindParameter and closes the result set itself.
		ResultSet resSet = null;
		try {
			resSet = executeQuery(context);
			if (resSet != null && resSet.next()) {
				result = resSet.getObject(1);
			}
		}
		finally {
			if (resSet != null) {
				resSet.close();
			}
		}
		return result;
	}

	private ResultSet executeQuery(BoMappingContext context, List<Object> parameterValues)
		throws SQLException, EpiBaseException
	{
		// JDBC parameters are 1-based, so the first attribute binds at position 1 because the
		// index is incremented before use.
		int index = 0;
		for (String attrName : attrNames) {
			Object columnValue = parameterValues.get(index);
			index++;
			int pos = index;
			// A null value is bound with setNull and the attribute's SQL type.
			if (columnValue == null) {
				int sqlType = getSQLType(attrName);
				statement.setNull(pos, sqlType);
			}
			else {
				statement.setObject(pos, columnValue);
			}
		}
		
		return super.executeQuery();
	}

	public ResultSet executeQuery(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		logger.fine(statementText);
		bindParameter(context);
		return super.executeQuery();
	}
}

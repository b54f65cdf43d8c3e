/*
 * Applies a column mapping only to source rows whose key column value fully matches a regular
 * expression.
 */
package emds.epi.impl.adapter.dbmapper;

import java.util.regex.Pattern;

/**
 * implements the &lt;mapping_if_like ...&gt; tag
 * 
 * 
 */
public class CondLikeMapping extends CondMapping {

	private Pattern pattern;

	public CondLikeMapping(String targetColumn, String attributeName,
			String sourceColumn, String keyColumn, Pattern pattern) {
		super(targetColumn, attributeName, sourceColumn, keyColumn);
		this.pattern = pattern;
	}

	protected boolean isValid(String keyValue) {
		// matches() needs the whole key to match, so a.c accepts abc but not xabc.
		return (keyValue != null && pattern.matcher(keyValue).matches());
	}
}

/*
 * Applies a column mapping only to source rows whose key column equals a fixed test value.
 */
package emds.epi.impl.adapter.dbmapper;

/**
 * implements the &lt;mapping_if_equal ...&gt; tag
 * 
 * 
 */
public class CondEqualMapping extends CondMapping {

	private String testval;

	public CondEqualMapping(String targetColumn, String attributeName,
			String sourceColumn, String keyColumn, String testval) {
		super(targetColumn, attributeName, sourceColumn, keyColumn);
		this.testval = testval;
	}

	protected boolean isValid(String keyValue) {
		// Exact, case-sensitive comparison; a null key value yields false.
		return (testval.equals(keyValue));
	}
}

/*
 * Applies a column mapping only to source rows whose key value lies within an inclusive string
 * range.
 */
package emds.epi.impl.adapter.dbmapper;

/**
 * implements the &lt;mapping_if_range ...&gt; tag
 * 
 * 
 */
public class CondRangeMapping extends CondMapping {

	private String from;

	private String to;

	public CondRangeMapping(String targetColumn, String attributeName,
			String sourceColumn, String keyColumn, String from, String to) {
		super(targetColumn, attributeName, sourceColumn, keyColumn);
		this.from = from;
		this.to = to;
	}

	protected boolean isValid(String keyValue) {
		// Comparison is by character, not number: with from 10 and to 20, key 1500 is inside but 3
		// is not.
		boolean valid = (keyValue != null && keyValue.compareTo(from) >= 0 && keyValue.compareTo(to) <= 0);
		return (valid);
	}

}

package emds.epi.impl.adapter.dbmapper;

/**
 * all conditions used for record selection implement this interface
 *   
 */
public interface Condition1 {

	/**
	 * keyValue is null when the key column is SQL NULL. Returning true selects the record for
	 * mapping.
	 */
	public abstract boolean isValid(String keyValue);
}

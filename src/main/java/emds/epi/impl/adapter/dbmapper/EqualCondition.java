/*
 * Accepts a key value exactly when it equals the stored test string.
 */
package emds.epi.impl.adapter.dbmapper;

public class EqualCondition implements Condition1 {
    private String testval;

    public EqualCondition(String testval) {
	this.testval = testval;
    }

    @Override
    public boolean isValid(String keyValue) {
	return testval.equals(keyValue);
    }
}

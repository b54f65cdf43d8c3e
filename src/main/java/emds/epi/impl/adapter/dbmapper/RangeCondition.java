/*
 * Accepts a key that lies between from and to inclusive, compared as strings by compareTo.
 */
package emds.epi.impl.adapter.dbmapper;

public class RangeCondition implements Condition1 {

  private String from;
  private String to;

  public RangeCondition(String from, String to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public boolean isValid(String keyValue) {
    return keyValue.compareTo(from) >= 0 && keyValue.compareTo(to) <= 0;
  }
}

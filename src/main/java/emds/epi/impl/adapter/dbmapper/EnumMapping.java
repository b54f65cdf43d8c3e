package emds.epi.impl.adapter.dbmapper;

import java.util.Enumeration;

/**
 * ColumnMapping which fetches all values the data source delivers for the source column
 * and steps through them one after another.
 */
public class EnumMapping extends CopyMapping {
  private Enumeration<?> values =  null;

  public EnumMapping(String sourceColumn, String destColumnName,
      String destVarName) {
    super(sourceColumn, destColumnName, destVarName);
  }

  @Override
  public boolean  fetchValue(DataSource dataSource) throws Exception {
    lastValue = null;
    values = dataSource.getValues(sourceColumnName);
    boolean found = fetchNextValue();
    // An empty value list for a key column is counted as a null key.
    if (!found && destIsKey) {
      nullKeyCount++;
    }
    return found;
  }

  @Override
  public boolean fetchNextValue() {
    // Requires fetchValue to have run first; a data source that returns null from getValues makes
    // this throw a NullPointerException.
    if (values.hasMoreElements()) {
      lastValue = values.nextElement();
      return true;
    }
    return false;
  }
}

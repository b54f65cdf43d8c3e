/*
 * Copy mapping that translates a source column value through a fixed value map. The value is
 * right-trimmed before the lookup. When no entry matches, it can fall back to a default.
 * fetchValue stores the result in lastValue and returns false when nothing was obtained.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.util.HashMap;

public class TranslateMapping extends CopyMapping
{
  // fields
  private HashMap<String, String> valueMap;
  /**
   * When true, an unmapped non-null value is replaced instead of left null.
   */
  private boolean                 useDefaultValue;
  private String                  defaultValue;

  // construction
  public TranslateMapping(String sourceColumn, String destColumnName, 
                          String destVarName, HashMap<String,String> values,
                          boolean useDefaultValue, String defaultValue ) 
  {
    super(sourceColumn, destColumnName, destVarName);
    this.valueMap        = values;
    this.useDefaultValue = useDefaultValue;
    this.defaultValue    = defaultValue;
  }


  // implementation
  @Override
  public boolean fetchValue(DataSource sourceRow) throws Exception {
    String sourceValue = sourceRow.getString(sourceColumnName);
    lastValue = null;
    if (sourceValue != null) {
      // For example "AB  " is looked up as "AB".
      lastValue = valueMap.get(MappingFunctions.rtrim(sourceValue));
      // If defaultValue is null, the untrimmed source value itself is passed through.
      if (lastValue == null && useDefaultValue) {
        // convert unknown value to default value
        lastValue = (defaultValue == null) ? sourceValue : defaultValue;
      }
    }
    // Also reached when the source column is null, because no default applies then.
    if (lastValue == null) {
      // no value fetched. This may be a conversion problem.  
      if (destIsKey) nullKeyCount++;
      return false;
    }
    return true;
  }
}

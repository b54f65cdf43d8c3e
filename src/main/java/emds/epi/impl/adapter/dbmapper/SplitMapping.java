package emds.epi.impl.adapter.dbmapper;

import java.sql.Types;

import emds.epi.impl.adapter.database.bo.MappingFunctions;

/**
 * This class defines a separated list in the source table as field within
 * the output table.
 */
public class SplitMapping extends CopyMapping
{
  /**
   * The delimiter for separating the elements.
   */
  protected String m_delimiter;

  /**
   * The temporary variable to hold the not separated text.
   */
  protected String m_longValue;

  /**
   * The size of the {@link #m_longValue}.
   */
  protected int m_length;

  /**
   * The running fetch index in {@link #m_longValue}.
   */
  protected int m_index;

  /**
   * Constructor for a SplitMapping.
   * 
   * @param sourceColumn
   *          the source column.
   * @param destColumnName the db-column to set.
   * @param destVarName
   *          the variable name to set.
   * @param delimiter
   *          the delimiter for the split operation.
   */
  public SplitMapping(String sourceColumn, String destColumnName, String destVarName,
		  String delimiter)
  {
	  super(sourceColumn, destColumnName, destVarName);
    this.m_delimiter = delimiter;
  }

  /**
   * Fetch the value of the current row.
   * 
   * @param dataSource the input data source.
   * @return true, if there is a value or false if the value is not available (NULL).
   * @throws Exception the exception
   */
  @Override
public boolean fetchValue(DataSource dataSource) throws Exception
  {
    // With a null source value, lastValue, m_index and m_length are all reset, so fetchNextValue
    // returns false at once and no values from the previous row remain.
    this.lastValue = null;
    this.m_index = 0;
    // fetch a complete set
    this.m_longValue = dataSource.getString(this.sourceColumnName);
    if (this.m_longValue == null)
    {
      this.m_length = 0;
      if (this.destIsKey) this.nullKeyCount++;
      return false;
    }
    else
    {
      // CHAR columns are padded on the right with spaces, which are trimmed so that the last
      // element does not carry the padding.
      if (this.sourceColumnType == Types.CHAR)
    	  this.m_longValue = MappingFunctions.rtrim(this.m_longValue);
      this.m_length = this.m_longValue.length();
      return fetchNextValue();
    }
  }

  /**
   * Fetch the next value of a set.
   * 
   * @return true, if a further value of the set was fetched, else false.
   */
  @Override
public boolean fetchNextValue()
  {
    // check eol
    if (this.m_index >= this.m_length) return false;

    // extract next value
    int nextIndex = this.m_longValue.indexOf(this.m_delimiter, this.m_index);
    if (nextIndex < 0)
    {
      this.lastValue = this.m_longValue.substring(this.m_index);
      this.m_index = this.m_length;
    }
    else
    {
      this.lastValue = this.m_longValue.substring(this.m_index, nextIndex);
      // The step is the full length of the delimiter, so delimiters longer than one character
      // work. For example, "a;;b" with ";;" returns "a" and then "b".
      this.m_index = nextIndex + this.m_delimiter.length();
    }
    return true;
  }
}

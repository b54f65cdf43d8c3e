package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
   * A mapping to an index column in the repository.
   * The value is not determined by the source data
   * but generated from the number of records processed
   * by this mapping since initialization of the mapping.
   * This type of mapping is used for storing
   * a relative position within the search result.
   */

public class
          IndexMapping
 extends
          ColumnMapping
{
  /**
   * The mapping this index mapping is member of.
   */
  protected Mapping  mapping = null;

  /**
   * Position in search result of last record read.
   */
  int    lastValue;
  
  /**
   * Last position found in repository for targetID.
   */
  int    targetValue;

  /**
   * Constructor of {@code IndexMapping}.
   * 
   * @param mapping The mapping this object is member of.
   * @param destColumnName Column name.
   * @param propertyName Variable name.
   */
  public
    IndexMapping(
    Mapping mapping,
    String destColumnName,
    String propertyName
    )
  {
    // The surrounding mapping is only kept here; its use lies in other methods.
    super(destColumnName, propertyName);
    this.mapping = mapping;
  }
  @Override
  public boolean
    appendDestColName(
    StringBuilder     targetSelect,
    boolean           writeSeparator)
  {
    // include column name only if changes are kept.
    if ( logsChanges() )
    {
      // The index column takes part in the select only when changes are logged, so the column
      // index read later matches.
      if (writeSeparator) targetSelect.append(", "); //$NON-NLS-1$
      targetSelect.append(destColumnName);
      return true;
    }
    return false;
  }
  @Override
  public void 
    initTargetValue()
  throws SQLException
  {
    // -1 makes sure
    // position will be updated anywhere
    targetValue = -1;
  }
  @Override
  public boolean 
    initTargetValue(
    ResultSet targetRecords, 
    int       columnIndex
    ) 
  throws SQLException
  {
    // don't read the columns if changes are not kept.
    // do initialize value anyway because value
    // might have been changed in a previous mapping.
    // changes will be deleted here.
    if ( logsChanges() )
    {
      targetValue = targetRecords.getInt(columnIndex);
      return true;
    }
    else
    {
      initTargetValue();
      return false;
    }
  }
  @Override
  public void 
    recordValues(
    History history
    ) 
  {
    // record old and new values of changed attributes. 
    if ( logsChanges() )
    {
        // No history entry for an unchanged position; an old value of -1 (never read) is recorded
        // as null.
        if (lastValue == targetValue) return;
        String oldValue = null;
        if ( targetValue>=0 ) oldValue = Integer.toString(targetValue);
        String newValue = Integer.toString(lastValue);
        history.add(attributeName, oldValue, newValue);
    }
  }
  @Override
  boolean
    valueHasChanged()
  {
    return lastValue != targetValue;
  }
  @Override
  public boolean
    setTargetValueFromSource()
  {
    // from source column to target:
    // copy last value into targetValue.
    targetValue = lastValue;
    return true;
  }
  @Override
  public boolean
    fetchValue(
    DataSource sourceRecords)
  throws Exception
  {
    // from source column to target:
    // set lastValue to zero,
    // pointing to the record before the first
    // record of the source result.
    // another way to assign the position
    // would be to get the SQL key values and match
    // them with the fetched repository key values
    // in order to determine the position.
    lastValue = 0;
    return true;
  }
  @Override
  public boolean
    assignValue(VariableContainer outerVariables)
  {
    Integer oldValue = (Integer)outerVariables.getVariable(destVarName);
    // Reports a change if the variable was unset or held another number; a non-Integer value would
    // fail on the cast.
    outerVariables.setVariable(destVarName, new Integer(targetValue));
    return     oldValue == null
            || oldValue.intValue() != targetValue;
  }
  /**
   * Move index to next value.
   * This method always returns {@code false},
   * because the index is included in the key.
   */
  @Override
  public boolean 
    fetchNextValue()
  {
    // Returns false so the index never marks a row as changed, since it is part of the key.
    lastValue++;
    return false;
  }
  /**
   * Append column name and new value of this attribute
   * to a SQL statement under construction for debugging purposes.
   * 
   * @param text SQL statement under construction.
   * @param markKeys If {@code true} key attributes will be marked by "*".
   * @param takeTargetValue Use {@code lastValue} if {@code false}; 
   *                        otherwise use {@code targetValue}.
   * @return true if a normal attribute has been added to the statement. 
   */
  @Override
  public boolean
    appendColumnNameAndValue(
    StringBuilder text,
    boolean      markKeys,
    boolean      takeTargetValue)
  {
    // call regular entry first,
    // continue with subclass method if regular method does not apply.
    if ( super.appendColumnNameAndValue(text, markKeys, takeTargetValue) )
    {
      // append the value of target or source.
      text.append(takeTargetValue ? targetValue : lastValue);
      return true;
    }
    return false;
  }
  @Override
  public boolean
    setUpdateValue(
    PreparedStatement updateStatement, 
    int               updatePosition)
  throws SQLException 
  {
    // set the given parameter for update.
    updateStatement.setInt(updatePosition, targetValue);
    return true;
  }
}

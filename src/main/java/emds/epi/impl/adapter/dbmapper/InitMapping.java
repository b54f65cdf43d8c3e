package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * A mapping to get the attribute value from a constant value.
 * The value will be copied to the target as well
 * as to the variable.
 * The mapping can be used to get a constant value from the source,
 * to initialize a field where a constant value must be inserted,
 * or to replace a value by a constant value.
 */

public class
          InitMapping
          extends
          ColumnMapping
{
  /**
   * The constant set by this mapping.
   */
  protected String   m_value;

  /**
   * The literal is appended into SQL text as is, so it must already be valid SQL, quotes included.
   */
  public
    InitMapping(
    String initLiteral,
    String destColumnName,
    String propertyName)
  {
    super(destColumnName, propertyName);
    m_value        = initLiteral;
  }
  @Override
  public boolean
    assignValue(VariableContainer outerVariables)
  {
    Object oldValue = outerVariables.getVariable(destVarName);
    outerVariables.setVariable(destVarName, m_value);
    // Returns true when the variable changes, treating null and a missing value alike.
    if ( oldValue == null ) return m_value != null;
    return !oldValue.equals(m_value);
  }
  @Override
  public boolean
    appendDestNameAndExpr(
    StringBuilder     updstat, 
    boolean writeSeparator)
  {
    // no change for that constant field.
    return false;
  }
  @Override
  public boolean
    appendKeyNameAndExpr(
    StringBuilder     wherestat, 
    boolean writeSeparator)
  {
      if ( writeSeparator ) wherestat.append(" and "); //$NON-NLS-1$
      wherestat.append(destColumnName);
      wherestat.append(" = ");
      wherestat.append(m_value);

      return true;
  }
  @Override
  public boolean
    appendInsertName(
    StringBuilder insertstat, 
    StringBuilder valuesstat,
    boolean writeSeparator
    )
  {
      if ( writeSeparator )
      {
          insertstat.append(", "); //$NON-NLS-1$
          valuesstat.append( ", " ); //$NON-NLS-1$
      }
      insertstat.append(destColumnName);
      valuesstat.append(m_value);        
      return true;
  }
  @Override
  public void setAudit()
  throws ConfigurationException
  {
    // Constants are not audited; configuring audit always raises a configuration error.
    DBMapper.configError(  "Mapping from constant value " 
                             + m_value
                             + " to column "
                             + destColumnName
                             + " may not be audited"
                             );
  }
  @Override
  public String 
    getTargetStringValue()
  {
    return m_value;
  }
  @Override
  boolean
    valueHasChanged()
  {
    // A constant is never seen as changed, so it alone never triggers an update.
    return false;
  }
  /**
   * Append column name and the constant value of this attribute
   * to a SQL statement under construction for debugging purposes.
   * 
   * @param text SQL statement under construction.
   * @param inserted {@code true} if the record is being inserted.
   * @param takeTargetValue Not used; the constant is always appended.
   * @return true if a normal attribute has been added to the statement. 
   */
  @Override
  public boolean
    appendColumnNameAndValue(
    StringBuilder text,
    boolean      inserted,
    boolean      takeTargetValue)
  {
    // initial values are added only in search conditions
    // using '<=' instead of '=' in order to detect records
    // that are new in destination db
    if (inserted || destIsKey)
    {
      appendDestName(text);
      // For a key in a search condition "<=" is used so that records new in the destination are
      // found as well.
      if (destIsKey && !inserted) text.append("<= ");
      else                        text.append(" = ");
      text.append(m_value);
      return true;
    }
  
    return false;
  }

}

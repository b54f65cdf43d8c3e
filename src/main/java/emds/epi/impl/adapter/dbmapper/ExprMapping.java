/*
 * Maps one destination column to an Expression evaluated against each source row. The source
 * result goes into lastValue and the destination record's value into targetValue. Change
 * detection, history recording, variable assignment and update binding all compare or write these
 * two fields. fetchValue and initTargetValue fill them per record; setTargetValueFromSource copies
 * source over target before setUpdateValue binds it.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashSet;

public class ExprMapping extends ColumnMapping
{
	protected Object lastValue;		// Wert aus dem Quelldatensatz
	protected Object targetValue;	// Wert aus dem Zieldatensatz
	protected Expression sourceExpression;

	public ExprMapping(String destColumnName, String destVarName, Expression expr)
	{
		super(destColumnName, destVarName);
		sourceExpression = expr;
	}

	public void appendSourceName(LinkedHashSet<String> exprList)
	{
		sourceExpression.appendSourceName(exprList);
	}

	/**
	 * Only columns that log changes join the target select; the return value tells the caller
	 * whether a column was written, which decides the next separator.
	 */
	public boolean appendDestColName(StringBuilder targetSelect, boolean writeSeparator)
	{
		if (logsChanges())
		{
			if (writeSeparator)
				targetSelect.append(", ");
			targetSelect.append(destColumnName);
			return true;
		}
		else
			return false;
	}

	public void initTargetValue()
	throws SQLException
	{
		targetValue = null;
	}
	
	/**
	 * Reads the stored value only for change-logging columns and otherwise clears it. CHAR values
	 * are right-trimmed so blank padding does not count as a difference from the source value.
	 */
	public boolean initTargetValue(ResultSet targetRecords, int columnIndex)
	throws SQLException
	{
		if (logsChanges())
		{
			targetValue = targetRecords.getObject(columnIndex);
			if (destColumnType == Types.CHAR)
			{
				String strValue = (String)targetValue;
				targetValue = MappingFunctions.rtrim(strValue);
			}
			return true;
		}
		else
		{
			initTargetValue();
			return false;
		}
	}
	
	public String getTargetStringValue()
	{
		return (String)targetValue;
	}
	
	/**
	 * Requires targetValue to hold a Number.
	 */
	public int getTargetIntValue()
	{
		Number numberValue = (Number)targetValue;
		return numberValue.intValue();
	}
	
	/**
	 * Meldet targetValue und lastValue mit ihren Änderungen an history,
	 * sofern logsChanges true liefert.
	 */
	public void recordValues(History history)
	{
		if (logsChanges())
			history.check(attributeName, targetValue, lastValue);
	}
	
	/**
	 * true heisst: last != target
	 */
	boolean valueHasChanged()
	{
		if (lastValue == null)
			return targetValue != null;
		else
			return !lastValue.equals(targetValue);
	}
	
	public boolean setTargetValueFromSource()
	{
		targetValue = lastValue;
		return true;
	}

	/**
	 * Returns false when the expression yields null, and also counts the null when this column is
	 * part of the key.
	 */
	public boolean fetchValue(DataSource sourceRow)
	throws Exception
	{
		lastValue = sourceExpression.fetchValue(sourceRow);
		if (lastValue == null)
		{
			if (destIsKey)
				nullKeyCount++;
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Arguments are substituted into the expression itself, so they must be set before fetchValue
	 * evaluates it.
	 */
	public void setArguments(VariableContainer arguments)
	throws TechnicalException
	{
		sourceExpression.replace(arguments);
	}
	
	public void parseVariables(DBMapper mapper)
	{
		super.parseVariables(mapper);
		sourceExpression.parseVariables(mapper);
	}
    
	/**
	 * Weist die Variable destVarName zu und liefert true, wenn sich
	 * ihr Wert dadurch geändert hat; false, wenn sie schon diesen Wert
	 * hatte.
	 */
	public boolean assignValue(VariableContainer varset)
	{
		Object oldValue = varset.getVariable(destVarName);
		varset.setVariable(destVarName, targetValue);
		if (oldValue == null)
			return targetValue != null;
		else
			return !oldValue.equals(targetValue);
	}

	/**
	 * Hängt "Name = Wert" an text an, wahlweise mit Ziel- oder Quellwert.
	 */
	public boolean appendColumnNameAndValue(StringBuilder text, boolean markKeys, boolean takeTargetValue)
	{
		if (super.appendColumnNameAndValue(text, markKeys, takeTargetValue))
		{
			text.append( (takeTargetValue)? targetValue : lastValue);
			return true;
		}
		else
			return false;
	}

	/**
	 * Binds targetValue, not lastValue, so setTargetValueFromSource must run first for the source
	 * value to reach the update.
	 */
	public boolean setUpdateValue(PreparedStatement updateStatement, int updatePosition)
	throws SQLException
	{
		setUpdateValue(updateStatement, updatePosition, targetValue);
		return true;
	}
}

/*
 * Fills a destination column with IDs drawn from an IDGenerator for one client. The column always
 * appears in the target select, but never in update assignments or key conditions. An ID is drawn
 * in initTargetValue when the target is a variable, or lazily when the insert is bound. Auditing
 * such a column is rejected as a configuration error.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class IDENTMapping extends ColumnMapping
{
	private IDGenerator generator;
	private String client;
	private String targetValue;
	
	public IDENTMapping(String destColumnName, String destVarName, String client, IDGenerator generator)
	{
		super(destColumnName, destVarName);
		this.generator = generator;
		this.client = client;
	}

	/**
	 * Clears the prepared flag so the next prepare prepares the generator again.
	 */
	public void resetDest()
	{
		isPrepared = false;
	}
	
	public void prepare()
	throws EpiBaseException, SQLException
	{
		if (isPrepared)
			return;
		generator.prepare(destColumnName, client);
		isPrepared = true;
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

	
	public boolean appendDestColName(StringBuilder targetSelect, boolean writeSeparator)
	{
		if (writeSeparator)
			targetSelect.append(", ");
		targetSelect.append(destColumnName);
		return true;
	}

	public void initTargetValue()
	throws SQLException
	{
		// Drawing the ID here lets the variable and a later insert share one value; otherwise
		// setInsertValue draws it.
		if (targetIsVar())
			targetValue = generator.getNext();
		else
			targetValue = null;
	}
	
	/**
	 * Always reads, since appendDestColName adds this column unconditionally; CHAR values are
	 * right-trimmed of padding.
	 */
	public boolean initTargetValue(ResultSet targetRecords, int columnIndex)
	throws SQLException
	{
		targetValue = targetRecords.getString(columnIndex);
		if (destColumnType == Types.CHAR)
			targetValue = MappingFunctions.rtrim(targetValue);
		return true;
	}

	public String getTargetStringValue()
	{
		return targetValue;
	}
	
	public void setAudit()
	throws ConfigurationException
	{
		DBMapper.configError("NEWID mapping to column "+destColumnName+" may not be audited");
	}
	
	public boolean appendDestNameAndExpr(StringBuilder updateStatement, boolean writeSeparator)
	{
		return false;
	}

	public boolean appendKeyNameAndExpr(StringBuilder whereStatement, boolean writeSeparator)
	{
		return false;
	}

	/**
	 * Reuses an ID already drawn or read, and draws a new one only when none is held.
	 */
	public boolean setInsertValue(PreparedStatement insertStatement, int insertPosition)
	throws SQLException
	{
		if (targetValue == null)
			targetValue = generator.getNext();
		insertStatement.setString(insertPosition, targetValue);
		return true;
	}
	
	/**
	 * Writes only for inserted or key output, with the value in single quotes.
	 */
	public boolean appendColumnNameAndValue(StringBuilder text, boolean insertedOrKey, boolean takeTargetValue)
	{
		if (!insertedOrKey)
			return false;
		appendDestName(text);
		text.append(" = '");
		text.append(targetValue);
		text.append('\'');
		return true;
	}
}

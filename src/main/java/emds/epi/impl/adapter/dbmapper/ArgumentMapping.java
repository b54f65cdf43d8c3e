/*
 * Maps a destination column or variable to a constant built from an argument expression,
 * optionally only as an initial value. setArguments substitutes the arguments into the init
 * expression and turns the result into m_value. The target row's current value sits in
 * targetValue: it is read there when changes are logged, or copied from m_value by
 * setTargetValueFromSource. That value is then compared with m_value, recorded into history,
 * assigned to the variable or bound into insert and update statements. With m_initOnly set, the
 * value is written on insert but left out of update SET lists, and out of history for rows that
 * already hold a value.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ArgumentMapping extends ColumnMapping {
	/**
	 * True when the value only initialises new rows; the update, history and text-building methods
	 * check it.
	 */
	protected boolean m_initOnly;
	protected String m_initExpr;
	protected Object m_value;
	protected Object targetValue;

	public ArgumentMapping(String destColumnName, String destVarName,
			boolean onInit, String initExpr) {
		super(destColumnName, destVarName);
		m_initOnly = onInit;
		m_initExpr = initExpr;
	}

	@Override
	public boolean appendDestNameAndExpr(StringBuilder updateStatement,
			boolean writeSeparator) {
		if (m_initOnly) {
			return false;
		}
		return super.appendDestNameAndExpr(updateStatement, writeSeparator);
	}

	@Override
	public void setArguments(VariableContainer arguments)
			throws TechnicalException {
		// A quoted result such as 'abc' becomes the string abc by dropping its first and last
		// characters, and a result starting with a digit such as 42 becomes Integer 42. Any other
		// first character leaves m_value as it was.
		String replacement = Mapping.replaceArgs(m_initExpr, arguments);
		if (replacement == null || replacement.length() == 0) {
			m_value = null;
			return;
		}
		char first = replacement.charAt(0);
		if (first == '\'') {
			m_value = replacement.substring(1, replacement.length() - 1);
		} else if (Character.isDigit(first)) {
			m_value = new Integer(replacement);
		}
	}

	@Override
	public void parseVariables(DBMapper mapper) {
		super.parseVariables(mapper);
		Mapping.parseVariables(m_initExpr, mapper);
	}

	@Override
	public boolean assignValue(VariableContainer varset) {
		// Returns true when the variable's value changes; a previous null counts as a change only
		// if the new value is non-null.
		Object oldValue = varset.getVariable(destVarName);
		varset.setVariable(destVarName, targetValue);
		if (oldValue == null) {
			return targetValue != null; // just avoid null pointer exception
		}
		return !oldValue.equals(targetValue);
	}

	@Override
	public boolean appendColumnNameAndValue(StringBuilder text,
			boolean insertedOrKey, boolean takeTargetValue) {
		// Init-only values are written only for inserted or key rows; otherwise nothing is
		// appended and false is returned.
		if (m_initOnly && !insertedOrKey && !destIsKey) {
			return false;
		}
		super.appendColumnNameAndValue(text, insertedOrKey, takeTargetValue);
		text.append(takeTargetValue ? targetValue : m_value);
		return true;
	}

	@Override
	public boolean appendDestColName(StringBuilder targetSelect,
			boolean writeSeparator) {
		if (logsChanges()) {
			if (writeSeparator) {
				targetSelect.append(", ");
			}
			targetSelect.append(destColumnName);
			return true;
		}
		return false;
	}
	
	@Override
	public void initTargetValue () throws SQLException {
		targetValue = null;
	}

	@Override
	public boolean initTargetValue(ResultSet targetRecords, int columnIndex)
			throws SQLException {
		if (logsChanges()) {
			targetValue = targetRecords.getObject(columnIndex);
			// CHAR columns come back padded with blanks, so they are right-trimmed before being
			// compared with m_value.
			if (destColumnType == Types.CHAR) {
				String strValue = (String) targetValue;
				targetValue = MappingFunctions.rtrim(strValue);
			}
			return true;
		}
		initTargetValue();
		return false;
	}

	@Override
	public String getTargetStringValue() {
		return (String) targetValue;
	}

	@Override
	public int getTargetIntValue() {
		Number numberValue = (Number) targetValue;
		return numberValue.intValue();
	}

	@Override
	public void recordValues(History history) {
		if (logsChanges()) {
			// An init-only column that already holds a value is never overwritten, so no change is
			// recorded for it.
			if (m_initOnly && targetValue != null) {
				return; // do not change existing records
			}
			history.check(attributeName, targetValue, m_value);
		}
	}

	@Override
	boolean valueHasChanged() {
		if (m_value == null) {
			return targetValue != null;
		}
		return !m_value.equals(targetValue);
	}

	@Override
	public boolean setTargetValueFromSource() {
		targetValue = m_value;
		return true;
	}

	@Override
	public boolean setUpdateValue(PreparedStatement updateStatement,
			int updatePosition) throws SQLException {
		// Non-key init-only columns get no update parameter; returning false tells the caller this
		// position was not used.
		if (m_initOnly && !destIsKey) {
			return false;
		}
		if (destIsKey && destColumnType == Types.CHAR) {
			updateStatement.setObject(updatePosition, targetValue);
		} else if (targetValue instanceof Integer) {
			updateStatement.setInt(updatePosition, (Integer) targetValue);
		} else {
			updateStatement.setObject(updatePosition, targetValue,
					destColumnType, destColumnScale);
		}
		return true;
	}

	@Override
	public boolean setInsertValue(PreparedStatement insertStatement,
			int insertPosition) throws SQLException {
		// Unlike updates, inserts bind the value whether or not it is init-only.
		if (destIsKey && destColumnType == Types.CHAR) {
			insertStatement.setObject(insertPosition, targetValue);
		} else if (targetValue instanceof Integer) {
			insertStatement.setInt(insertPosition, (Integer) targetValue);
		} else {
			insertStatement.setObject(insertPosition, targetValue,
					destColumnType, destColumnScale);
		}
		return true;
	}
}

/*
 * Fills an integer column or variable with keys drawn from a KeyGenerator. targetValue holds -1
 * until one of three things sets it: initTargetValue draws a key when a variable is mapped,
 * setInsertValue draws one lazily, or the key is read from an existing target row. The column is
 * never part of an update SET list or WHERE clause, and auditing it is reported as a configuration
 * error.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AutoMapping extends ColumnMapping {
	/**
	 * Any negative value makes setInsertValue draw a fresh key from the generator.
	 */
	private int targetValue = -1;
	private KeyGenerator generator = null;

	AutoMapping(KeyGenerator generator, String destColumnName,
			String destVarName) {
		super(destColumnName, destVarName);
		this.generator = generator;
	}

	@Override
	public void resetDest() {
		isPrepared = false;
	}

	@Override
	public void prepare() throws EpiBaseException, SQLException {
		// The generator is prepared once, until resetDest clears isPrepared.
		if (isPrepared) {
			return;
		}
		generator.prepare();
	    isPrepared = true;
	}

	@Override
	public boolean assignValue(VariableContainer varset) {
		Integer oldValue = (Integer) varset.getVariable(destVarName);
		varset.setVariable(destVarName, new Integer(targetValue));
		// Reports a change when the variable had no value or held a different key.
		return oldValue == null || oldValue.intValue() != targetValue;
	}

	@Override
	public boolean appendDestColName(StringBuilder targetSelect,
			boolean writeSeparator) {
		if (writeSeparator) {
			targetSelect.append(", ");
		}
		targetSelect.append(destColumnName);
		return true;
	}

	@Override
	public void initTargetValue () throws SQLException {
		if (targetIsVar()) {
			targetValue = generator.getNext();
		} else {
			targetValue = -1;
		}
	}

	@Override
	public boolean initTargetValue(ResultSet targetRecords, int columnIndex)
			throws SQLException {
		targetValue = targetRecords.getInt(columnIndex);
		return true;
	}

	@Override
	public int getTargetIntValue() {
		return targetValue;
	}

	@Override
	public void setAudit() throws ConfigurationException {
		DBMapper.configError("AUTO mapping to column " + destColumnName
				+ " may not be audited");
	}

	@Override
	public boolean appendDestNameAndExpr(StringBuilder updateStatement,
			boolean writeSeparator) {
		return false;
	}

	@Override
	public boolean appendKeyNameAndExpr(StringBuilder whereStatement,
			boolean writeSeparator) {
		return false;
	}

	@Override
	public boolean setInsertValue(PreparedStatement insertStatement,
			int insertPosition) throws SQLException {
		// A key already drawn by initTargetValue is reused, so the inserted row and the variable
		// get the same number.
		if (targetValue < 0) {
			targetValue = generator.getNext();
		}
		insertStatement.setInt(insertPosition, targetValue);
		return true;
	}

	@Override
	public boolean appendColumnNameAndValue(StringBuilder text,
			boolean insertedOrKey, boolean takeTargetValue) {
		// Only inserted or key rows show the key; e.g. column ID with variable id and key 7 gives
		// ID,$(id) = 7.
		if (insertedOrKey) {
			appendDestName(text);
			text.append (" = ");
			text.append (targetValue);
			return true;
		}
		return false;
	}
}

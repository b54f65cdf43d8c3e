/*
 * Maps one source expression onto a destination column and process variable, keeping the current
 * row's source value in lastValue and the stored target column value in targetValue.
 * appendSourceName puts the aliased expression into the source select, and fetchValue reads the
 * row by that alias. initTargetValue loads the target column. The assign, compare, history and
 * update methods all work on these two fields, so both must be loaded for a row first.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.bo.MappingFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashSet;

public class DBExprMapping extends ColumnMapping {
    private String sourceExpression;
    private String sourceExprName;
    private Object lastValue;
    private Object targetValue;

    public DBExprMapping(String sourceExpression, int sourceExprId, String destColumnName, String destVarName) {
        super(destColumnName, destVarName);
        this.sourceExpression = sourceExpression;
        // The alias is "DBEXPR" plus the id, padded to two digits below 10: id 7 gives "DBEXPR07",
        // id 12 gives "DBEXPR12".
        StringBuilder buffer = new StringBuilder(10);
        buffer.append("DBEXPR");
        if (sourceExprId < 10) {
            buffer.append('0');
        }
        buffer.append(sourceExprId);
        this.sourceExprName = buffer.toString();
    }

    @Override
    public void appendSourceName(LinkedHashSet<String> exprList) {
        // Adds "expression alias", so the select column carries the name fetchValue reads later.
        String expr = sourceExpression + " " + sourceExprName;
        exprList.add(expr);
    }

    @Override
    public boolean fetchValue(DataSource sourceRow) throws Exception {
        this.lastValue = sourceRow.getObject(this.sourceExprName);
        // A null source value means no value; for a key column it also raises nullKeyCount.
        if (this.lastValue == null) {
            if (this.destIsKey) this.nullKeyCount++;
            return false;
        }
        return true;
    }

    @Override
    public boolean assignSourceValue(VariableContainer varset) {
        Object oldValue = varset.getVariable(this.destVarName);
        varset.setVariable(this.destVarName, this.lastValue);
        // Reports a change: null to null is none, null to a value is one, and otherwise equals
        // decides.
        if (oldValue == null) return this.lastValue != null;
        return !oldValue.equals(this.lastValue);
    }

    @Override
    public boolean assignValue(VariableContainer varset) {
        Object oldValue = varset.getVariable(this.destVarName);
        varset.setVariable(this.destVarName, this.targetValue);
        if (oldValue == null) return this.targetValue != null;
        return !oldValue.equals(this.targetValue);
    }

    @Override
    public boolean appendDestColName(StringBuilder targetSelect, boolean writeSeparator) {
        if (logsChanges()) {
            if (writeSeparator) targetSelect.append(", ");
            targetSelect.append(this.destColumnName);
            return true;
        }
        return false;
    }

    @Override
    public void initTargetValue() throws SQLException {
        this.targetValue = null;
    }

    @Override
    public boolean initTargetValue(ResultSet targetRecords, int columnIndex) throws SQLException {
        // The column is in the target select only when logsChanges holds, as in appendDestColName,
        // so columnIndex is read only then; otherwise targetValue is reset to null.
        if (this.logsChanges()) {
            this.targetValue = targetRecords.getObject(columnIndex);
            // CHAR values must come back from getObject as a String and are passed through
            // MappingFunctions.rtrim.
            if (this.destColumnType == Types.CHAR) {
                String strValue = (String) this.targetValue;
                this.targetValue = MappingFunctions.rtrim(strValue);
            }
            return true;
        }
        this.initTargetValue();
        return false;
    }

    @Override
    public String getTargetStringValue() {
        return (String) this.targetValue;
    }

    @Override
    public int getTargetIntValue() {
        Number numberValue = (Number) this.targetValue;
        return numberValue.intValue();
    }

    @Override
    public void recordValues(History history) {
        if (this.logsChanges())
            history.check(this.attributeName, this.targetValue, this.lastValue);
    }

    @Override
    boolean valueHasChanged() {
        // True when exactly one value is null or when equals fails.
        if (lastValue == null) return targetValue != null;
        return !lastValue.equals(targetValue);
    }

    @Override
    public boolean setTargetValueFromSource() {
        targetValue = lastValue;
        return true;
    }

    @Override
    public boolean appendColumnNameAndValue(StringBuilder text, boolean markKeys, boolean takeTargetValue) {
        if (super.appendColumnNameAndValue(text, markKeys, takeTargetValue)) {
            // The superclass decides whether this column is written; only then is the target or
            // source value appended.
            text.append(takeTargetValue ? targetValue : lastValue);
            return true;
        }
        return false;
    }

    @Override
    public boolean setUpdateValue(PreparedStatement updateStatement, int updatePosition) throws SQLException {
        // CHAR key columns are bound without SQL type and scale; all other columns pass
        // destColumnType and destColumnScale.
        if (destIsKey && destColumnType == Types.CHAR)
            updateStatement.setObject(updatePosition, targetValue);
        else
            updateStatement.setObject(updatePosition, targetValue, destColumnType, destColumnScale);
        return true;
    }
}

/*
 * Configures a channel that polls a database: which database, which message definition and root
 * table, how rows waiting to be read are selected, and how they are marked after reading. Two
 * styles can be used: a state column with wait and processed values, or free-form where and update
 * texts. setWaitCondition and setUpdateAction switch to the free-form style by dropping the state
 * values, and the state column is cleared only once neither state value remains. getWaitCondition
 * and getUpdateAction turn whichever style is active into SQL fragments. copyState gives a copied
 * channel its own definitions and timer.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.util.Duration;
import emds.util.LogHelper;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseInboundConfig extends Channel {

	
	private Reference<DatabaseEnvironmentEntry> databaseReference;
	private DatabaseMessageDefinition messageDefinition;
	private String rootTable;
	/**
	 * Must be non-null while waitState or procState is set, since getSQLLiteral, getWaitCondition
	 * and getUpdateAction dereference it.
	 */
	private ColumnDefinition stateColumn;
	private Set<ColumnDefinition> primaryKeys;
	/**
	 * Column value marking rows to read; it becomes part of getWaitCondition.
	 */
	private String waitState;
	/**
	 * Value written after reading; while set, getUpdateAction ignores updateAction.
	 */
	private String procState;
	private boolean deleteAction;
	private String updateAction;
	private String orderColumns;
	/**
	 * Used only when timing is null; getTiming then builds a timer from it.
	 */
	private Duration pollingDuration;
	private int threshold;
	private PeriodicallyTimerBase timing;

	private boolean fetchAll;
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {

		super.getReferenceElements(scenario, referenceList);
		referenceList.add(databaseReference);
		// A null entry is added instead of being skipped when no message definition exists.
		referenceList.add(messageDefinition != null ? messageDefinition.getMessageReference() : null);
	}

	public DatabaseInboundConfig(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	public void onCreation(ProcessScenario scenario) throws EpiBaseException  {
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		// Every new channel of this kind gets a request-style interface named DEFAULT_INTERFACE.
		interfaceUtil.createDefaultServiceInterface( this,
				ServiceExchangePattern.REQUEST,
				"DEFAULT_INTERFACE", true, null);
	}

	public boolean supportsCopy() {
		return true;
	}

	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		// The target must be a DatabaseInboundConfig, or the cast throws ClassCastException.
		DatabaseInboundConfig targetConfig = (DatabaseInboundConfig) target;
		super.copyState(scenario, targetConfig);
		//
		targetConfig.databaseReference = this.databaseReference;
		// A null message definition stays null in the copy, so the validator still reports it.
		targetConfig.messageDefinition = this.messageDefinition == null ? null : new DatabaseMessageDefinition(this.messageDefinition);
		targetConfig.rootTable = this.rootTable;
		targetConfig.fetchAll = this.fetchAll;
		// When this config has no primary keys, the target keeps whatever set it already had.
		if (primaryKeys != null) {
			targetConfig.primaryKeys = new HashSet<>();
			for (ColumnDefinition columnDef : primaryKeys) {
				targetConfig.primaryKeys.add(new ColumnDefinition(columnDef));
			}
		}
		targetConfig.stateColumn = this.stateColumn == null ? null : new ColumnDefinition(this.stateColumn);
		targetConfig.waitState = waitState;
		targetConfig.procState = procState;
		// pollingDuration is not copied here; cloneTiming folds it into a timer instead.
		targetConfig.orderColumns = orderColumns;
		targetConfig.deleteAction = deleteAction;
		targetConfig.updateAction = updateAction;
		targetConfig.threshold = threshold;
		// clone timer
		targetConfig.timing = cloneTiming();
	}

	/**
	 * Going through getTiming means that a polling duration without an explicit timer still yields
	 * a timer. If cloning fails, the error is logged and null is returned, so the copy has no
	 * timing.
	 */
	private PeriodicallyTimerBase cloneTiming() {
		PeriodicallyTimerBase result = getTiming();

		try {
			if (result == null)
				return null;
			return result.clone();
		} catch (CloneNotSupportedException e1) {
			LogHelper.logError("Failed to clone timer", e1);
		}
		return null;
	}


	public Reference<DatabaseEnvironmentEntry> getDatabaseReference() {
		return databaseReference;
	}

	public void setDatabaseReference(Reference<DatabaseEnvironmentEntry> databaseReference) {
		this.databaseReference = databaseReference;
	}

	public DatabaseMessageDefinition getMessageDefinition() {
		return messageDefinition;
	}

	public void setMessageDefinition(DatabaseMessageDefinition messageDefinition) {
		this.messageDefinition = messageDefinition;
	}

	public String getRootTable() {
		return rootTable;
	}

	public void setRootTable(String rootTable) {
		this.rootTable = rootTable;
	}

	/**
	 * Currently assume that stateColumn is type char(..)
	 *
	 * Must change to better support!
	 * @param val
	 * @return
	 */
	private String getSQLLiteral(String val) {
		final SimpleType columnType = stateColumn.getColumnType();

		// String values are quoted and inner quotes doubled, e.g. O'K becomes 'O''K'; other column
		// types are inserted raw.
		if (columnType == SimpleTypes.STRING)
			return "'" + val.replace("'", "''") + "'";

		return val;
	}

	public boolean isDeleteAction() {
		return deleteAction;
	}

	public void setDeleteAction(boolean deleteAction) {
		this.deleteAction = deleteAction;
	}

	/**
	 * With procState "DONE" on a string column STATUS this returns "STATUS = 'DONE'"; otherwise it
	 * returns the stored free-form text.
	 */
	public String getUpdateAction() {
		if (procState == null)
			return updateAction;

		StringBuilder builder = new StringBuilder();
		builder.append(stateColumn.getColumnName());
		builder.append(" = ");
		builder.append(getSQLLiteral(procState));

		return builder.toString();
	}


	public void setUpdateAction(String updateAction) {
		this.updateAction = updateAction;
		procState = null;
		// The state column stays while waitState still needs it.
		if (waitState == null)
			this.stateColumn = null;
	}

	public String getWaitCondition() {
		StringBuilder builder = new StringBuilder();
		// E.g. waitState "NEW" on string column STATUS plus the root table's where part "PRIO > 1"
		// gives "STATUS = 'NEW' and PRIO > 1"; with neither, the result is the empty string.
		if (waitState != null) {
			builder.append(stateColumn.getColumnName());
			builder.append(" = ");
			builder.append(getSQLLiteral(waitState));
		}
		//
		TableDefinition def = null;
		if (messageDefinition != null)
			def = messageDefinition.getTable(rootTable);
		if (def != null) {
			final String wherePart = def.getWherePart();
			if (wherePart != null && wherePart.length() > 0) {
				if (waitState != null)
					builder.append(" and ");
				builder.append(wherePart);
			}
		}
		return builder.toString();
	}

	/**
	 * The text is stored in the root table's definition, which must exist when a message
	 * definition is present. With no message definition, the call changes nothing.
	 */
	public void setWaitCondition(String waitCondition) {
		if (messageDefinition != null) {
			TableDefinition def = messageDefinition.getTable(rootTable);
			def.setWherePart(waitCondition);
			//
			// must null stateColumn, if not set
			this.waitState = null;
			if (this.procState == null)
				this.stateColumn = null;
		}
	}

	public String getOrderColumns() {
		return orderColumns;
	}

	public void setOrderColumns(String orderColumns) {
		// Blank or whitespace-only input is stored as null.
		if (orderColumns == null || orderColumns.trim().length() == 0)
			this.orderColumns = null;
		else
			this.orderColumns = orderColumns;
	}

	public Set<ColumnDefinition> getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(Set<ColumnDefinition> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	public PeriodicallyTimerBase getTiming() {

		// Each call creates a fresh timer with id -1 and does not store it, so callers get a new
		// instance every time.
		if (timing == null && pollingDuration != null)
			return new PeriodicallyTimer("PeriodicallyTiming", -1, pollingDuration);

		return timing;
	}

	public void setTiming(PeriodicallyTimerBase timing) {
		this.timing = timing;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public boolean isFetchAll() {
		return fetchAll;
	}

	public void setFetchAll(boolean fetchAll) {
		this.fetchAll = fetchAll;
	}

}

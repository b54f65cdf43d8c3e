/*
 * Holds the design-time settings of a channel that writes mapped messages into a database: a
 * database environment entry, a message mapping and the target message type, each kept as a
 * reference. The editor sets these fields, the validator checks them for null, and the runtime
 * instance reads them in init and serveMethod. onCreation creates the default operation, and
 * setMessageMapping later loads that operation to rewrite its parameters, so onCreation has to run
 * before a mapping is set.
 */
package emds.epi.impl.adapter.database.targetmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

public class DatabaseTargetConfig extends Channel {
	
	private Reference<DatabaseEnvironmentEntry> databaseReference;
	private Reference<MessageMapping> messageMapping;
	private Reference<MessageType> targetMessage;
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		// The base channel's references come first, then the three fields of this class, which are
		// appended even when they are still null.
		super.getReferenceElements(scenario, referenceList);
		referenceList.add(databaseReference);
		referenceList.add(messageMapping);
		referenceList.add(targetMessage);
	}
	
	public DatabaseTargetConfig(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}
	
	public boolean supportsCopy() {
		return true;
	}
	
	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		// The cast runs before the base copy, so a target of another channel class fails with a
		// ClassCastException before any of its state is changed.
		DatabaseTargetConfig targetConfig = (DatabaseTargetConfig)target;
		super.copyState(scenario, target);
		// The target gets the same Reference objects, not copies of them.
		targetConfig.databaseReference = databaseReference;
		targetConfig.messageMapping = messageMapping;
		targetConfig.targetMessage = targetMessage;
	}
	
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		// Creates the REQUEST interface named DEFAULT_INTERFACE, which setMessageMapping later
		// loads through getDefaultOperation.
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", true, null);
	}
	
	public Reference<DatabaseEnvironmentEntry> getDatabaseReference() {
		return databaseReference;
	}
	
	public void setDatabaseReference(Reference<DatabaseEnvironmentEntry> databaseReference) throws EpiBaseException {
		this.databaseReference = databaseReference;
	}
	
	public Reference<MessageMapping> getMessageMapping() {
		return messageMapping;
	}
	
	/**
	 * Sets the mapping and, if one is given, rebuilds the parameters of the default operation
	 * from the mapping's properties plus the source message.
	 */
	public void setMessageMapping(ProcessScenario scenario, Reference<MessageMapping> messageMapping) throws EpiBaseException{
		this.messageMapping = messageMapping;
		// A null mapping only clears the field and leaves the default operation's parameters as
		// they were.
		if (null != messageMapping) {
			MessageMapping mapping = scenario.load(messageMapping);
			ServiceInterface defaultOp = scenario.load(getDefaultOperation());
			// The list is copied so that adding MSG does not change the mapping's own property
			// list; for a mapping with properties A and B, the operation's parameters become A, B,
			// MSG.
			List<Parameter> paramList = new ArrayList<>(mapping.getProperties());
			paramList.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "source message"));
			defaultOp.setParameter(paramList);
			// The edited operation is stored back in the scenario, which makes the new parameter
			// list persist.
			scenario.store(defaultOp);
		}
	}
	
	public Reference<MessageType> getTargetMessage() {
		return targetMessage;
	}
	
	public void setTargetMessage(Reference<MessageType> targetMessage) throws EpiBaseException {
		this.targetMessage = targetMessage;
	}
	
}

/*
 * Holds the persisted configuration of the database reader channel: a database reference, a
 * message type reference, a query tree and a parameter list. onCreation builds a default
 * request-response interface and a single output parameter "MSG" of message type, which is the key
 * under which BoDatabaseReader returns its result. copyState transfers this state to another
 * configuration, and getReferenceElements reports the two references so the scenario can track
 * them.
 */
package emds.epi.impl.adapter.database.boreader;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Used to persist the channel state for the
 * {@link emds.epi.impl.adapter.database.boreader.BoDatabaseReader
 * business object content database reader} adapter.
 */
public class BoDatabaseReaderConfig extends Channel {

    /**
     * Names the database entry whose connection factory BoDatabaseReader uses on each call.
     */
    private Reference<DatabaseEnvironmentEntry> databaseReference;

    /**
     * Names the message type that gives BoDatabaseReader its root element and target namespace.
     */
    private Reference<MessageType> messageTypeRef;

    /**
     * Root of the query tree; BoDatabaseReader builds one tree per subquery of this query.
     */
    private BoQuery query;

    /**
     * Parameter list of the channel; after onCreation it contains the output parameter "MSG".
     */
    private List<Parameter> parameters;

    /**
     * Constructor.
     * @param processSenarioID ID of the process scenario.
     * @param ID ID of the configuration.
     */
    public BoDatabaseReaderConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    public void onCreation(ProcessScenario scenario) 
    throws EpiBaseException {
        // A fresh list replaces any existing parameters, so "MSG" is the only entry after
        // creation.
        parameters = new LinkedList<Parameter>();
        ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
        interfaceUtil.createDefaultServiceInterface(
                this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", false, null);
        Parameter msgPar = new Parameter(
                "MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true,
                LocalizedStringRepository.get("description.message_from_database"));
        parameters.add(msgPar);
    }

    /**
     * Returning true allows the scenario to duplicate this channel through copyState.
     */
    public boolean supportsCopy() {
        return true;
    }

    @Override
    public void copyState(ProcessScenario scenario, Channel target) 
    throws EpiBaseException {
        // The target must also be a BoDatabaseReaderConfig, or the cast throws ClassCastException.
        BoDatabaseReaderConfig targetConfig = (BoDatabaseReaderConfig) target;
        super.copyState(scenario, targetConfig);
        targetConfig.databaseReference = this.databaseReference;
        targetConfig.messageTypeRef = this.messageTypeRef;
        // The parameters and the query tree are cloned for the target; the references are
        // shared.
        targetConfig.parameters = TypeHelper.cloneParameterList(this.parameters);
        // A null query stays null in the target instead of being cloned.
        targetConfig.query = this.query == null ? null : this.query.clone();
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // Both references are added even when they are unset, so the list may contain null
        // entries.
        referenceList.add(databaseReference);
        referenceList.add(messageTypeRef);
    }

    public Reference<DatabaseEnvironmentEntry> getDatabaseReference() {
        return databaseReference;
    }

    public void setDatabaseReference(Reference<DatabaseEnvironmentEntry> databaseReference) {
        this.databaseReference = databaseReference;
    }

    public Reference<MessageType> getMessageTypeRef() {
        return messageTypeRef;
    }

    public void setMessageTypeRef(Reference<MessageType> messageTypeRef) {
        this.messageTypeRef = messageTypeRef;
    }

    public BoQuery getQuery() {
        return query;
    }

    public void setQuery(BoQuery query) {
        this.query = query;
    }

    /**
     * Returns the list itself, not a copy; BoDatabaseReader reads it in init to map its input
     * values.
     */
    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}

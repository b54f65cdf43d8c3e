/*
 * Holds the persisted settings of the database reader channel: the database reference, the message
 * definition, the root table name, the external parameters and the namespace declarations.
 * onCreation seeds a new channel with a default request-response interface and the single output
 * parameter MSG, which DatabaseReader fills. copyState transfers these settings to another
 * instance, and getReferenceElements reports the database and message type references to the
 * scenario.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Configuration of a database outbound adapter
 *
 */
public class DatabaseReaderConfig extends Channel {

    private Reference<DatabaseEnvironmentEntry> databaseReference;
	private DatabaseMessageDefinition messageDefinition;
	/**
	 * Name of the table in messageDefinition whose select starts the message; the reader, the
	 * editor and the validator each look it up with getTable.
	 */
	private String rootTable;
	/** parameters coming from the outside world */
	private List<Parameter> parameters;
	private List<NamespaceDeclaration> namespaceContext;

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        referenceList.add(databaseReference);
        // Adds a null entry when no message definition is set, so consumers of the list must
        // accept null elements.
        referenceList.add(messageDefinition!=null?messageDefinition.getMessageReference():null);
    }

	/**
	 * Constructor
	 *
	 * @param processSenarioID of the containing process scenario.
	 * @param ID scenario internal ID
	 */
	public DatabaseReaderConfig(String processSenarioID, long ID) {
		super(processSenarioID, ID);
    }

	/**
	 * Replaces any existing parameter list with a new one holding only MSG. MSG is a required
	 * output of message type, and its name must match the key used in DatabaseReader.serveMethod's
	 * result map.
	 */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		parameters = new LinkedList<>();
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", false, null);
		Parameter msgPar =new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true, LocalizedStringRepository.get("description.message_from_database"));
		parameters.add(msgPar);
	}
	
	@Override
	public boolean supportsCopy() {
		return true;
	}
	
	/**
	 * Copy the state of this object to <tt>target</tt>. <tt>target</tt> must not be null and must
	 * have the same type than this object.
	 * The method {@link #supportsCopy()} must be implemented to indicate copy support
	 * @param scenario current scenario
	 * @param target object to copy data into
	 * @throws EpiBaseException
	 */	
	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		// Throws ClassCastException when the target is not a DatabaseReaderConfig.
		DatabaseReaderConfig targetConfig = (DatabaseReaderConfig) target;
		super.copyState(scenario, targetConfig);
		// The database reference object is assigned as is. The message definition is rebuilt
		// through its copy constructor, and each namespace declaration is recreated from its
		// prefix and URI.
		targetConfig.databaseReference = databaseReference;
		targetConfig.messageDefinition =messageDefinition == null ? null : new DatabaseMessageDefinition(messageDefinition);
		targetConfig.rootTable = rootTable;
		targetConfig.parameters = TypeHelper.cloneParameterList(parameters);
		// When this instance has no namespace list, the target's existing list is left as it was
		// rather than cleared.
		if (namespaceContext != null) {
			targetConfig.namespaceContext =new ArrayList<>();
			for (NamespaceDeclaration namespaceDecl: namespaceContext) {
				targetConfig.namespaceContext.add(new NamespaceDeclaration(namespaceDecl.getPrefix(), namespaceDecl.getNamespaceURI()));
			}
		}		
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
	 * gets properties visible from outside
	 * @return list of properties
	 */
	public List<Parameter> getParameters() {
		// Returns the stored list itself; DatabaseReader.init keeps this same reference.
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public List<NamespaceDeclaration> getNamespaceContext() {
		// Creates and stores an empty list on first access, so this getter never returns null and
		// a later copyState copies that list.
		if (namespaceContext == null) namespaceContext = new ArrayList<>();
		return namespaceContext;
	}

	public void setNamespaceContext(List<NamespaceDeclaration> namespaceContext) {
		this.namespaceContext = namespaceContext;
	}
}

/*
 * Holds the configuration of a database mapper channel. This covers its source (database, LDAP
 * with credentials, or message type with namespaces), the target database, a global variable used
 * as history schema, control parameters, run limits and named scripts, one of which is the main
 * script. getReferenceElements and getNamedReferences report the references to the scenario, and
 * copyState duplicates the state into another instance. Scripts live in one map keyed by name, and
 * the main script is looked up there through mainScriptName. The log level is stored as a level
 * name and parsed back to a Level on each read.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.landscape.entries.GlobalVariable;
import emds.epi.decl.server.landscape.entries.LDAPData;
import emds.epi.impl.modell.AliasResolver;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class DBMapperConfig extends Channel implements ScriptSource {
    private Reference<DatabaseEnvironmentEntry> sourceDBReference;
    private Reference<LDAPData> sourceLDAPReference;
    private NamedReference<Credential> sourceUserRef;
    private Reference<MessageType> sourceTypeRef;
    private BasicNamespaceContext sourceNamespaces;
    private Reference<DatabaseEnvironmentEntry> targetDBReference;
    private Reference<GlobalVariable> historySchemaReference;

    private List<Parameter> parameters;
    /**
     * Defaults until set: log step 100, error limit 6 and level name "FINE"; commitMaxCount starts
     * at 0.
     */
    private int logStepCount = 100;
    private int maxErrorCount = 6;
    private String logLevel = "FINE";
    /**
     * Null stands for no policy; setReferralPolicy turns blank input into null.
     */
    private String referralPolicy = null;
    private int commitMaxCount;

    // map with scriptName and script, main script included
    private Map<String, DBMapperScript> scriptMap = new HashMap<>();

    // name of the main script
    private String mainScriptName;

    @Override
    public  void getReferenceElements( ProcessScenarioReader scenario, List<Reference<?>> referenceList ) {
    	super.getReferenceElements( scenario, referenceList );

    	// The five references are added as they are, null ones included; the credential reference
    	// goes through AliasResolver instead.
    	referenceList.add( sourceDBReference );
    	referenceList.add( sourceLDAPReference );
    	referenceList.add( sourceTypeRef );
        referenceList.add( targetDBReference );
        referenceList.add( historySchemaReference );
        AliasResolver.resolveAlias( scenario, Credential.class, sourceUserRef, referenceList );
    }

    public void getNamedReferences( ProcessScenarioReader scenario, List<NamedReference<?>> referenceList ) {
        // Only a credential reference that is set is reported.
        if (sourceUserRef != null) referenceList.add(sourceUserRef);
    }

    public DBMapperConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
        // Starts with an empty list that setParameters fills in place.
        this.parameters = new ArrayList<Parameter>();
    }

    public void onCreation(ProcessScenario scenario) throws EpiBaseException {
        ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
        // A new channel gets a default request-response service interface named
        // "DEFAULT_INTERFACE".
        interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", false, null);
    }

    /**
     * Kopiersupport.
     *
     * @return true.
     */
    public boolean supportsCopy() {
        return true;
    }

    /**
     * Kopiersupport.
     *
     * @param scenario the process scenario.
     * @param target the channel receiving the copied state.
     */
    @Override
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        // target must be a DBMapperConfig, otherwise the cast throws ClassCastException. Reference
        // objects are shared with the target, while namespaces, parameters and scripts are copied.
        DBMapperConfig targetConfig = (DBMapperConfig) target;
        super.copyState( scenario, targetConfig );

        targetConfig.sourceDBReference = this.sourceDBReference;
        targetConfig.sourceLDAPReference = this.sourceLDAPReference;
        targetConfig.sourceUserRef = this.sourceUserRef;
        targetConfig.sourceTypeRef = this.sourceTypeRef;
        // Without namespaces here, the target keeps the namespaces it already had.
        if (this.sourceNamespaces != null) targetConfig.sourceNamespaces = this.sourceNamespaces.clone();

        targetConfig.targetDBReference = this.targetDBReference;
        targetConfig.historySchemaReference = this.historySchemaReference;

        targetConfig.parameters = TypeHelper.cloneParameterList(this.parameters);
        targetConfig.logStepCount = this.logStepCount;
        targetConfig.maxErrorCount = this.maxErrorCount;
        targetConfig.logLevel = this.logLevel;
        targetConfig.referralPolicy = this.referralPolicy;
        targetConfig.commitMaxCount = this.commitMaxCount;

        // Each script is rebuilt from name, type and content, so the copy's scripts are separate
        // objects; map keys are taken over unchanged.
        if (this.scriptMap != null) {
            targetConfig.scriptMap = new HashMap<>();
            for (Map.Entry<String, DBMapperScript> entry : this.scriptMap.entrySet()) {
                DBMapperScript script = entry.getValue();
                DBMapperScript newScript = new DBMapperScript(script.getName(), script.getType()
                        , script.getContent());
                targetConfig.scriptMap.put(entry.getKey(), newScript);
            }
        }

        targetConfig.mainScriptName = this.mainScriptName;
    }

    @Override
    public DBMapperScript getMainScript() {
        // Null when no main script name is set or no script is stored under it.
        return this.get(this.mainScriptName);
    }

    public void setMainScriptName(String scriptName) {
        this.mainScriptName = scriptName;
    }

    public void setScript(DBMapperScript script) {
        String scriptName = script.getName();
        // Keyed by the script's own name, so a stored script with the same name is replaced.
        this.scriptMap.put(scriptName, script);
    }

    public void setScripts(Map<String, DBMapperScript> scripts, String mainScriptName) {
        // The given map itself is kept, so later changes to it show here; getMainScript finds the
        // main script only if mainScriptName is a key in it.
        this.scriptMap = scripts;
        this.mainScriptName = mainScriptName;
    }

    @Override
    public DBMapperScript get(String scriptName) {
        return this.scriptMap.get(scriptName);
    }

    public void remove(String scriptName) {
        this.scriptMap.remove(scriptName);
    }

    public Reference<DatabaseEnvironmentEntry> getSourceDBReference() {
        return sourceDBReference;
    }

    public Reference<MessageType> getSourceType() {
        return sourceTypeRef;
    }

    public BasicNamespaceContext getSourceNamespaces() {
        return sourceNamespaces;
    }

    public Reference<LDAPData> getSourceLDAPReference() {
        return sourceLDAPReference;
    }

    /**
     * Return true when any source is defined.
     * @return true when any source is defined.
     */
    public boolean isSourceSelected() {
        // Credentials or namespaces alone do not count as a selected source.
        return this.sourceDBReference != null || this.sourceLDAPReference != null
                || this.sourceTypeRef != null;
    }

    public NamedReference<Credential> getSourceUserRef() {
        return sourceUserRef;
    }

    public void initForValidation(Reference<DatabaseEnvironmentEntry> newTargetDBReference,
                                  Reference<DatabaseEnvironmentEntry> newSourceDBReference,
                                  Reference<LDAPData> newSourceLDAPReference,
                                  NamedReference<Credential> newLDAPCredentials,
                                  Reference<MessageType> sourceTypeRef, BasicNamespaceContext sourceNamespaces,
                                  int maxErrorCount, Level logLevel, String referralPolicy) {
        // Sets only source, target, log level, error limit and referral policy; scripts,
        // parameters, history schema, step and commit counts stay unchanged. logLevel must not be
        // null, and referralPolicy is stored without the blank-to-null step of setReferralPolicy.
        this.targetDBReference = newTargetDBReference;
        this.sourceDBReference = newSourceDBReference;
        this.sourceLDAPReference = newSourceLDAPReference;
        this.sourceUserRef = newLDAPCredentials;
        this.sourceTypeRef = sourceTypeRef;
        this.sourceNamespaces = sourceNamespaces;
        this.logLevel = logLevel.getName();
        this.maxErrorCount = maxErrorCount;
        this.referralPolicy = referralPolicy;
    }

    /**
     * Setzt die quelldaten.
     */
    public void setDataSource(ProcessScenario processScenario, Reference<DatabaseEnvironmentEntry> sourceDBReference,
    		Reference<LDAPData> sourceLDAPReference, NamedReference<Credential> sourceUserRef,
    		Reference<MessageType> sourceTypeRef, BasicNamespaceContext sourceNamespaces) throws EpiBaseException {
         // All five source settings are replaced together, so a null argument clears that setting.
         this.sourceDBReference = sourceDBReference;
         this.sourceLDAPReference = sourceLDAPReference;
         this.sourceUserRef = sourceUserRef;
         this.sourceTypeRef = sourceTypeRef;
         this.sourceNamespaces = sourceNamespaces;
    }

    public Reference<DatabaseEnvironmentEntry> getTargetDBReference() {
        return targetDBReference;
    }

    /**
     * Setzt die targetquelldaten.
     */
    public void setTargetDBReference(ProcessScenario processScenario, Reference<DatabaseEnvironmentEntry> newTargetDBReference) throws EpiBaseException {
    	this.targetDBReference = newTargetDBReference;
    }

    public Reference<GlobalVariable> getHistorySchema() {
        return historySchemaReference;
    }

    /**
     * Setzt eine globale Variable als Historien-Schema.
     */
    public void setHistorySchema(Reference<GlobalVariable> newHistorySchemaReference) {
    	this.historySchemaReference = newHistorySchemaReference;
    }

    // all scripts, main script included
    public Collection<DBMapperScript> getScripts() {
        // Returns the map's values view, main script included.
        return this.scriptMap.values();
    }

    public List<Parameter> getParameters() {
        return this.parameters;
    }

    /**
     * Control parameter.
     *
     * @param declarations the declared control variables
     */
    public void setParameters(Collection<Parameter> declarations) {
        // Replaces the content in place; getParameters returns this same list, so passing it here
        // would leave it empty.
        parameters.clear();
        parameters.addAll(declarations);
    }

    public int getLogStepCount() {
        return logStepCount;
    }

    public int getMaxErrorCount() {
        return maxErrorCount;
    }

    public Level getLogLevel() {
        // The stored name comes from Level.getName or the "FINE" default, so Level.parse can map
        // it back.
        return Level.parse(this.logLevel);
    }

    public void setLogStepCount(int logStepCount) {
        this.logStepCount = logStepCount;
    }

    public void setMaxErrorCount(int maxErrorCount) {
        this.maxErrorCount = maxErrorCount;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel.getName();
    }

    public String getReferralPolicy() {
        return referralPolicy;
    }

    public void setReferralPolicy(String referralPolicy) {
        // Blank input such as "  " is stored as null; any other value is kept untrimmed.
        if (referralPolicy != null && referralPolicy.trim().length() == 0) this.referralPolicy = null;
        else this.referralPolicy = referralPolicy;
    }

    public int getCommitMaxCount() {
        return commitMaxCount;
    }

    public void setCommitMaxCount(int commitMaxCount) {
        this.commitMaxCount = commitMaxCount;
    }
}

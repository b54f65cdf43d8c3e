/*
 * Writes the data of an incoming call into a target database through per-table mappings and
 * returns output values with a result state. init reads the channel config, sorts its scripts into
 * trigger scripts and lookup statements keyed by type-node id, loads the target message type's
 * content tree, builds the root triggers and creates one TableMapping per child element of the
 * root. serveMethod works only after start(): each call opens fresh target and config connections,
 * wires a DBConnection into the child mappings and generators, and runs the root triggers around
 * either a mapping run or a direct tree write. Id and key generators are cached by string key
 * across calls; they get the new connections at the start of each call, release them in finally,
 * and stop() discards them.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.DBInfo;
import emds.epi.impl.adapter.database.boadapter.Trigger.Type;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.ValidationType;
import emds.mapping.type.ContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.SimpleType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The counters, lastError and startDate feed getState, and the started flag gates serveMethod.
 */
public class BoDatabaseTargetInstance implements OutboundChannel {
  
  private static Logger logger = Logger.getLogger("emds.runtime.dbtarget");
  
  private BoDatabaseTargetConfig targetConfig;
  /**
   * Stays empty until loadMappingTarget copies the root definition's namespace; serveMethod passes
   * it to the context as the result namespace.
   */
  private String targetNamespace = "";
  private RootElementDef targetRootDef;
  /**
   * Parameters of the default operation; setResultMap copies only the OUTPUT and IN_OUT ones into
   * a call's result.
   */
  private List<Parameter>  channelParameters;
  
  /**
   * init clears these three collections, so a reconfiguration never keeps entries from the
   * previous config.
   */
  private List<TableMapping> childMappingList = new ArrayList<TableMapping>();
  private Map<String, TriggerScript> scripts  = new HashMap<String, TriggerScript>();
  private Map<String, LookupStatement> lookups = new HashMap<String, LookupStatement>();

  /**
   * Ids with no entry here fall back to INSERT in getMappingMode.
   */
  private Map<String, MappingMode> mappingModes;
 
  private QName channelName;
  private boolean started = false;
  private String lastError = null;
  private Date startDate;
 
  private int calls;
  private int errors;

  private DBInfo dbTargetInfo;
  /**
   * Holds at most three triggers, in the order before, after, leave, all built from the root
   * element's script.
   */
  private List<Trigger> rootTriggers = new ArrayList<Trigger>(3);

  /**
   * These generator caches are keyed by strings built in getKeyGenerator and getIdGenerator,
   * outlive single calls and are cleared by stop.
   */
  private HashMap<String, IdGenerator> generatorMap;
  private IdGenerator keyGenResIdGenerator;
  private HashMap<String, KeyGenerator> keyGeneratorMap;

  /**
   * Replaced on every serveMethod call; generators created during a call are initialised with the
   * connections current at that moment.
   */
  private Connection targetConnection;
  private Connection configConnection;
  private DataTracing dataTracing;
  
  public QName getName() {
    return channelName;
  }

  public void setName(QName channelName) {
    this.channelName = channelName;
  }
  
  public boolean supportsGlobalTransaction(){
    return false;  
  }
  
  /**
   * Needs targetConfig to be set. When the config names no target type, the target of the
   * configured message mapping is used; if neither is set, load receives null.
   */
  private void loadMappingTarget() throws EpiBaseException{
    PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",PersistenceService.class);
    ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(targetConfig.getProcessScenarioID());
    
    Reference<MessageType> targetRef = targetConfig.getTargetType();
    ServiceInterface defaultOp;
    // The default operation is always loaded, because its parameter list decides which keys
    // setResultMap may return.
    defaultOp = processScenario.load(targetConfig.getDefaultOperation());
    channelParameters = defaultOp.getParameter();
     
    if(targetRef == null){
      Reference<InternalMessageMapping> mappingRef = targetConfig.getMessageMapping();
      if(mappingRef != null){
        InternalMessageMapping internalMapping = processScenario.load(mappingRef);
        targetRef = internalMapping.getTarget();
      }
    }
    MessageType targetType = processScenario.load(targetRef);
    targetRootDef = targetType.getContentTree(processScenario);
    targetNamespace = targetRootDef.getTargetNamespace();
  }
  
  /**
   * Expects init to have filled mappingModes; an unknown id yields INSERT.
   */
  MappingMode getMappingMode(String id){
    MappingMode result = mappingModes.get(id);
    if(result == null ){
      result = MappingMode.INSERT;
    }
    return result;
  }
  
  TriggerScript getScript(String id){
    return scripts.get(id);
  }
  
  /**
   * Returns null when no lookup with text exists for the id, since init skips scripts without
   * text.
   */
  String getLookupStatement(String id){
    LookupStatement lookup = lookups.get(id);
    return lookup == null ? null : lookup.getText();
  }
  
  @Override
  public void init(Channel config) throws EpiBaseException {
    // Counters reset and the generator caches are replaced by empty maps, so a re-initialised
    // channel starts with no cached generators.
    calls=0;
    errors=0;
    generatorMap = new HashMap<>();
    keyGeneratorMap = new HashMap<>();
    scripts.clear();
    lookups.clear();
    rootTriggers.clear();
    childMappingList.clear();
    
    targetConfig = (BoDatabaseTargetConfig)config; 
    
    mappingModes = targetConfig.getMappingModes();
    for(BoScript script : targetConfig.getScripts()){
      // Scripts without text are never stored; LookupStatement instances go to lookups and every
      // other script is cast to TriggerScript.
      if(!script.hasText()) continue;
      if(script instanceof LookupStatement){
        lookups.put(script.getTypeNodeId(),(LookupStatement)script);  
      }
      else {
        scripts.put(script.getTypeNodeId(),(TriggerScript)script);  
      }
    }
    
    // Must run before the root id lookup below, because it sets targetRootDef.
    loadMappingTarget();
    
    String targetId = targetRootDef.getId();
    TriggerScript rootScript = getScript(targetId);
    if(rootScript != null){
      String text = rootScript.getBeforeText();
      // Blank or whitespace-only texts add no trigger, and a trigger whose setScript returns false
      // is dropped as well.
      if(text != null && text.trim().length() >0){
        // Before text maps to BEFORE_CHANGE, after text to AFTER_ENTER and leave text to
        // BEFORE_LEAVE.
        Trigger trigger = new Trigger(Type.BEFORE_CHANGE);
        if(trigger.setScript(text)){
          rootTriggers.add(trigger);
        }
      }
      text = rootScript.getAfterText();
      if(text != null && text.trim().length()>0) {
        Trigger trigger = new Trigger(Type.AFTER_ENTER);
        if(trigger.setScript(text)){
          rootTriggers.add(trigger);
        }
      }
      text = rootScript.getLeaveText();
      if(text != null && text.trim().length()>0) {
        Trigger trigger = new Trigger(Type.BEFORE_LEAVE);
        if(trigger.setScript(text)){
          rootTriggers.add(trigger);
        }
      }
    }
    // Each direct child of the root is cast to XMLElementDef and treated as one table definition.
    for(ContentDef contentDef : targetRootDef.getChildDefs()){
      XMLElementDef  tableDefinition = (XMLElementDef) contentDef;
      TableMapping childMapping  = new TableMapping(targetConfig, tableDefinition,this);
      childMappingList.add(childMapping);
    }
    dataTracing = new DataTracing();
    dataTracing.initialize(targetConfig);
  }
  
  /**
   * Created lazily once and shared by every KeyGenerator, so all key generators use the same VM
   * highest-key generator.
   */
  private IdGenerator getKeyGenResIdGenerator(){
    if(keyGenResIdGenerator == null){
      GeneratorFactory factory = GeneratorFactory.getInstance(VmHighestKeyGeneratorFactory.class);
      keyGenResIdGenerator = factory.makeGenerator();
    }
    return keyGenResIdGenerator;
  }
  
  public KeyGenerator getKeyGenerator(String client,DBInfo dbInfo, String boname, String attrname) throws SQLException, EpiBaseException{
    
    // Example: client "100", schema "S", bo "Order", attr "Id" gives the key "100:S.Order.Id". A
    // new generator is initialised with the current connections; later calls get theirs through
    // aquireResource.
    String key = client +':' + dbInfo.getSchemaName() + '.' + boname + '.' +attrname;
    KeyGenerator generator = keyGeneratorMap.get(key);
    if(generator == null){
      generator = new KeyGenerator(client,dbInfo,boname,attrname, getKeyGenResIdGenerator());
      generator.init(configConnection,targetConnection);
      keyGeneratorMap.put(key,generator);
    }
    return generator;
  }
      
  public IdGenerator getIdGenerator(String schema,String table, String columnname) throws SQLException, EpiBaseException{
    // Example: "S.T.C"; the factory is chosen by the configured unique-id method, and dbTargetInfo
    // is only set while serveMethod is running.
    String key = schema + '.' + table + '.' +columnname;
    IdGenerator generator = generatorMap.get(key);
    if(generator == null){
      GeneratorFactory factory = GeneratorFactory.getInstance(targetConfig.getUniqueIdGenerationMethod());
      generator = factory.makeGenerator();
      generator.init(configConnection,targetConnection,schema,dbTargetInfo,table,columnname);
      generatorMap.put(key,generator);
    }
    return generator;
  }
    
  @Override
  public Map<String, Object> serveMethod(Map<String, Object> args, boolean optimizeForMassData) throws EpiBaseException {
    // Rejected calls are not counted, because calls is incremented only after this check.
    if(!started){
      throw new TechnicalException(LocalizedStringRepository.get("exception.adapter_is_currently_not_running"),true);
    }
    calls++;

    LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
    DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(targetConfig.getDatabaseReference(),DatabaseConnectionFactory.class);
    targetConnection = databaseFactory.getConnection("target",true); 
    configConnection = databaseFactory.getConnection("config",true);
    DatabaseEnvironmentEntry database = databaseFactory.getEntry();
    String schemaName = database.getSchema();
    // When the database entry defines no schema, the user name is used as the schema.
    if(schemaName == null)schemaName=database.getUser();
    
    MappingEngine mappingEngine = null;
    ExecutableMapping mapping = null; 
    BoMessageConstructor messageConstructor = null;
    BoMappingContext mappingContext = null;
    Message resultMessage = null;
    Map<String,Object> resultMap = new HashMap<String,Object>(); 
    try {
      // 100 applies when batch mode is off; otherwise the default or the configured count replaces
      // it.
      int maxBatchCount = 100;
      if(targetConfig.isUseBatchMode()){
        if(targetConfig.isUseDefaultBatchCount()){
          maxBatchCount = BoDatabaseTargetConfig. getDefaultBatchCount();
        }
        else {
          maxBatchCount = targetConfig.getMaxBatchCount();
        }
      }
      DBConnection dbTargetConnection =  new DBConnection(schemaName, targetConnection,maxBatchCount); 
      // Kept in a field so getIdGenerator can pass it to newly created generators during this
      // call.
      this.dbTargetInfo = dbTargetConnection; 
      
      for(TableMapping childMapping : childMappingList){
        childMapping.setDBInfo(dbTargetConnection); 
      }    
      // Generators cached from earlier calls receive this call's config and target connections
      // before any mapping runs.
      aquireResource(configConnection,targetConnection);
      
      mappingContext =  new BoMappingContext(targetConfig,this,dbTargetConnection);  
      mappingContext.setResultNamespace(targetNamespace);
      dataTracing.setConnections(configConnection, dbTargetConnection);
      messageConstructor = new BoMessageConstructor(mappingContext,childMappingList, targetConfig.hasResult(),targetConfig.getMaxErrCount());
      mappingContext.initialize(targetConfig,args,optimizeForMassData);

      String scenarioId = targetConfig.getProcessScenarioID();
      // batch mode only without result message and not with max-id key generation
      dbTargetConnection.allowBatchMode( !targetConfig.hasResult() && targetConfig.isUseBatchMode() && ! GeneratorFactory.getName(MaxIdGeneratorFactory.class).equals(targetConfig.getUniqueIdGenerationMethod()));
      messageConstructor.setConnection(dbTargetConnection);
      messageConstructor.setDataTracing(dataTracing);
      // Root triggers are re-initialised with the new connection and scenario id on every call.
      for(Trigger trigger : rootTriggers){
        trigger.init(dbTargetConnection,scenarioId); 
      }
     
      // Both triggers are skipped when the context is already canceled; see executeTrigger.
      executeTrigger(Type.BEFORE_CHANGE,mappingContext);
      executeTrigger(Type.AFTER_ENTER,mappingContext);
      
      VariableContainer localVars = new LocalVars(args);
      
      Reference mappingRef = targetConfig.getMessageMapping();
      // The SKIPMAPPING variable from args is read as a Boolean; when it is true or no mapping is
      // configured, the constructor writes the target tree straight from the local variables.
      Boolean skipMapping = (Boolean)localVars.getVariable("SKIPMAPPING");
      if(mappingRef != null && ( skipMapping == null || !skipMapping) ){
        mappingEngine = ServiceRegistry.getServiceInstance("MappingService", MappingEngine.class);
        // The exclusive reference is held for this call only and released in finally.
        mapping = mappingEngine.getExclusiveMappingReference(mappingRef, 1000);
        mapping.processMapping(localVars, messageConstructor, ValidationType.NO);
        // Output values come first from the mapping's local properties; global variables copied at
        // the next setResultMap call overwrite any entry with the same name.
        setResultMap(resultMap,localVars.getProperties());
      } else {
        messageConstructor.writeTargetTree(localVars);
      }
      executeTrigger(Type.BEFORE_LEAVE,mappingContext);
      mappingContext.finish();
      setResultMap(resultMap,mappingContext.getGlobalVariables());
      resultMessage = mappingContext.getResultMessage();
      // close runs only on success; the failure paths call cleanUp and roll back the target
      // connection instead.
      messageConstructor.close(); 
    } catch (SQLException e) {
      if (messageConstructor != null) {
        messageConstructor.cleanUp();
      }
      rollback(targetConnection);
      lastError = e.getLocalizedMessage();
      errors++;
      throw new TechnicalException(e,false);
    }
    catch (EpiBaseException e) {
      if (messageConstructor != null) {
        messageConstructor.cleanUp();
      }
      rollback(targetConnection);
      lastError = e.getLocalizedMessage();
      errors++;
      throw e;
      
    } finally {
      // Runs on success and failure alike, so generator resources and the mapping reference never
      // outlive a call.
      if (mapping != null){
        mappingEngine.releaseMappingReference(mapping);
      }
      if(mappingContext!=null){
        mappingContext.release();
      }
      releaseResources();
    }
    // Reached only without an exception; a FAILED or ERRORS state adds the context's error count
    // and message to the statistics but the call still returns normally.
    RESULTSTATE state = mappingContext.getResultState();
    if (state == RESULTSTATE.FAILED || state == RESULTSTATE.ERRORS) {
      String failure = mappingContext.getLastError();
      if (failure != null) {
        lastError = failure;
      }
      errors += mappingContext.getErrorCount();
    }
    // STATE holds the state as a string and MSG the context's result message.
    resultMap.put("STATE",state.toString());
    resultMap.put("MSG",resultMessage);
    
    return resultMap;
  }
  
  
  /**
   * Only OUTPUT and IN_OUT parameters are copied; null values are skipped, so an earlier entry for
   * the same name survives, and SimpleType values are cast to the declared type.
   */
  private void setResultMap(Map<String,Object> resultMap,Map<String,Object> values){
    for(Parameter par : channelParameters){
      UsagePattern usage = par.getUsagePattern();
      if(usage == UsagePattern.OUTPUT || usage == UsagePattern.IN_OUT){
        String parName = par.getName();
        Object value = values.get(parName);
        if(value != null){
          BaseType parType = par.getType();
          if(parType instanceof SimpleType){
            SimpleType simpleType = (SimpleType)parType;
            value = simpleType.cast(value); 
          }
          resultMap.put(parName,value);
        }
      }
    }
  }
  
  /**
   * Rollback failures are swallowed so the exception that caused the rollback is the one that
   * reaches the caller.
   */
  private static void rollback(Connection connection) {
    try {
      if (connection != null) {
        connection.rollback();
      }
    } catch (SQLException e) {}
  }

  /**
   * Uses the target connection of the most recent call.
   */
  public void rollback() {
    rollback(targetConnection);
  }
  
  /**
   * A canceled context runs no triggers; otherwise matching triggers run in rootTriggers order.
   */
  void executeTrigger(Trigger.Type triggerType,BoMappingContext context) throws SQLException, EpiBaseException{
    if(context.isCanceled()) return;
    for(Trigger trigger : rootTriggers){
      if(trigger.hasType(triggerType)){
        logger.fine("execute root trigger " + triggerType);
        trigger.execute(context);
      }
    }
  }
  
  /**
   * Reports 1 when started and 0 otherwise; detail entries and the last error are added only while
   * started.
   */
  public AdapterState getState() {
    AdapterState adapterState = new AdapterState();
    AdapterDetailList details = new AdapterDetailList();
    adapterState.setAdapterState(started?1:0);
    if(started){
      details.addAdapterDetail("Info", "Mode","started");
      details.addAdapterDetail("Info", "Start time",startDate);
      details.addAdapterDetail("Info", "Invocations",calls);
      details.addAdapterDetail("Info", "Errors", errors);
      if(lastError != null){
        adapterState.setLastError(lastError);
      }
    }
    adapterState.setDetailInfo(details.getData());
    return adapterState;
  }
  
  @Override
  public void reConfigure(Channel config) throws EpiBaseException {
    if(started){
      stop();
      init(config);
      start();
    } else {
      init(config);
    }
  }
  
  @Override
  public void resetAdapterState() {
    lastError = null;
    calls = 0;
    errors = 0;
  }
  
  @Override
  public void start() throws EpiBaseException {
    started = true;
    startDate = new Date();
  }
  
  /**
   * serveMethod passes the config connection as the first argument and the target connection as
   * the second.
   */
  public void aquireResource(Connection connection,Connection targetConnection) throws SQLException{
    for(IdGenerator gen : generatorMap.values()){
      gen.aquireResources(connection,targetConnection);
    }
    if(keyGenResIdGenerator != null){
      keyGenResIdGenerator.aquireResources(connection,targetConnection);
    }
    for(KeyGenerator keyGen : keyGeneratorMap.values()){
      keyGen.aquireResources(connection,targetConnection);
    }
  }
  
  /**
   * Needs init to have run, because dataTracing is dereferenced; clearing dbTargetInfo means
   * getIdGenerator outside a call passes null info.
   */
  public void releaseResources(){
    for(IdGenerator gen : generatorMap.values()){
      gen.releaseResources();
    }
    for(KeyGenerator keyGen : keyGeneratorMap.values()){
      keyGen.releaseResources();
    }
    if(keyGenResIdGenerator != null){
      keyGenResIdGenerator.releaseResources();
    }
    dataTracing.releaseResources();
    dbTargetInfo = null;
  }
  
  
  @Override
  public void stop() throws EpiBaseException {
    if(!started) return;
    started = false; 
   
    releaseResources();
    generatorMap.clear();
    keyGeneratorMap.clear();
    if(keyGenResIdGenerator != null){
      keyGenResIdGenerator = null;
    }
  }

}

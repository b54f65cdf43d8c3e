/*
 * Writes documentation for a BO database target into an XML stream. It writes one text section
 * with the key generator, max error count and result flag. Then it writes one section per complex
 * element of the target message tree with the table name, mapping mode, trigger scripts and column
 * lookup expressions. emitTypeInfo stores the writer, mapping modes, tree and script map in fields
 * that the private write methods read, so those methods work only within an emitTypeInfo call.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.ContentVisitor;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/*
 * documentation emitter for the BO database target
 * 
 */
public class DBTargetEmitter implements DocuTypeEmitter {

  private XMLStreamWriter streamWriter;
  private Map<String, MappingMode> mappingModes;
  private RootElementDef targetTreeDef;
  private Map<String, BoScript> elementMap;

  /**
   * Ids without an entry are documented as INSERT; the mode is written via its toString.
   */
  private String getMappingMode(String id){
    MappingMode result = mappingModes.get(id);
    if (result == null){
      // default is insert
      result = MappingMode.INSERT;
    }
    return result.toString();
  }

  /*
   * allow emitting any channel and message specific info to the supplied XML stream writer 
   */
  public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception{
    this.streamWriter = streamWriter;
    // The scenario element is expected to be a BoDatabaseTargetConfig; any other type fails this
    // cast.
    BoDatabaseTargetConfig dbTargetConfig = (BoDatabaseTargetConfig) element;
    EmitterBase.beginTextSection(this.streamWriter);
    String keyGenerator = dbTargetConfig.getUniqueIdGenerationMethod();
    int maxErrorCount = dbTargetConfig.getMaxErrCount();
    EmitterBase.emitTextElement(this.streamWriter, "Key generator", keyGenerator);
    EmitterBase.emitTextElement(this.streamWriter, "max error count", Integer.toString(maxErrorCount));
    EmitterBase.emitTextElement(this.streamWriter, "Returns result", dbTargetConfig.hasResult()? "yes": "no");
    EmitterBase.endTextSection(this.streamWriter);
    //
    mappingModes = dbTargetConfig.getMappingModes();
    Reference<MessageType> targetRef = dbTargetConfig.getTargetType();
    // Without a target type the message mapping's target is used. If neither exists, only the
    // general section is written.
    if (targetRef == null){
      // may use a message mapping instead
      Reference<InternalMessageMapping> mappingRef = dbTargetConfig.getMessageMapping();
      if (mappingRef != null){
        InternalMessageMapping mapping = scenario.load(mappingRef);
        targetRef = mapping.getTarget();
      }
    }
    if (targetRef != null){
      MessageType targetType = scenario.load(targetRef);
      this.targetTreeDef = targetType.getContentTree(scenario);
      this.elementMap = new HashMap<String, BoScript>();
      // Scripts are keyed by their type node id, so for duplicate ids the later script in the list
      // wins.
      for(BoScript script: dbTargetConfig.getScripts()){
        this.elementMap.put(script.getTypeNodeId(), script);
      }
      this.targetTreeDef.traverseTree(new ContentVisitor() {
        
        public boolean visit(XMLElementDef elementTypeDef)
            throws EpiBaseException {
          // The root itself produces no section; writeElement either returns true or throws.
          if (elementTypeDef != targetTreeDef){
            return writeElement(elementTypeDef);
          }
          return true;
        }
      });
    }
  }

  /**
   * Simple elements are not written here; their lookups appear inside their parent table's section
   * via writeLookupExpressions.
   */
  private boolean writeElement(XMLElementDef elementTypeDef) throws EpiBaseException {
    String nodeId = elementTypeDef.getId();
    try {
      if (!elementTypeDef.isSimple()){
        EmitterBase.beginTextSection(this.streamWriter);
        writeTableMappingInfo(nodeId, elementTypeDef);
        BoScript script = elementMap.get(nodeId);
        if (script != null && (script instanceof TriggerScript)){
          writeTriggerScripts((TriggerScript) script);
        }
        writeLookupExpressions(elementTypeDef);
        EmitterBase.endTextSection(this.streamWriter);
      }
      return true;
    } catch (XMLStreamException ex){
      throw new TechnicalException(ex, false);
    }
  }

  /*
   *  write table specific info, if this is available
   *  - main relation table name
   */
  private void writeTableMappingInfo(String nodeId, XMLElementDef tableDef) throws XMLStreamException {
    String tableName = tableDef.lookupOrchestraAppInfo("tablename");
    String mappingMode = getMappingMode(nodeId);
    EmitterBase.emitTextElement(this.streamWriter, "Table", tableName);
    EmitterBase.emitTextElement(this.streamWriter, "Mapping mode", mappingMode);
  }

  /*
   *  write lookup expressions for simple types
   */
  private void writeLookupExpressions(XMLElementDef tableDef) throws XMLStreamException {
    // Only direct simple children holding a LookupStatement are listed; other scripts under child
    // ids, such as relation trigger scripts, are skipped.
    for(BaseContentDef childDef: tableDef.getChildDefs()){
      if (childDef.isSimple()){
        String nodeId = childDef.getId();
        BoScript script = elementMap.get(nodeId);
        if (script != null && (script instanceof LookupStatement)){
          writeLookupExpression((XMLElementDef)childDef, (LookupStatement) script);
        }
      }
    }
  }

  private void writeLookupExpression(XMLElementDef columnDef, LookupStatement expression) throws XMLStreamException {
    String columnName = columnDef.lookupOrchestraAppInfo("columnname");
    if (columnName == null){
      // Example: a column without columnname app info and display name Customer is labelled
      // "unknown column for [Customer]".
      columnName = "unknown column for [" + columnDef.getDisplayName() + ']';
    }
    String expressionText = expression.getText();
    EmitterBase.emitTextElement(this.streamWriter, columnName, expressionText);
  }

  /*
   *  write event handler scripts of a trigger script
   */
  private void writeTriggerScripts(TriggerScript scripts) throws XMLStreamException {
    // Each script part gets a fixed label; writeScript drops null or empty parts, so a script with
    // only after text yields a single entry.
    writeScript("before enter", scripts.getBeforeText());
    writeScript("after enter", scripts.getAfterText());
    writeScript("after leave", scripts.getLeaveText());
  }

  private void writeScript(String name, String script) throws XMLStreamException {
    if (script != null && script.length() > 0){
      EmitterBase.emitTextElement(this.streamWriter, name, script);
    }
  }

  /*
   * return the type name supported by this emitter
   */
  public String getSupportedType() {
    // Names the configuration type this emitter is chosen for.
    return "Channel.BoDatabaseTargetConfig";
  }

}

/*
 * Builds proposed scripts for the nodes of a table tree and keys each one by node id in
 * treeElementMap. buildOriginalScripts walks the tree twice. The first pass creates
 * LookupStatements for single simple columns from their lookupStatement or valueGenerator app
 * info. It also creates parent-reference lookups and relation TriggerScripts for the other
 * elements. The second pass adds 'before' text to complex elements from their children's lookups
 * and type conversions, and it relies on the map the first pass filled. lookupInitialScript and
 * getInitialScripts read that map, so buildOriginalScripts must run before them, or they fail on
 * the null map.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.bo.BooleanToYN;
import emds.epi.impl.adapter.database.bo.DateToString;
import emds.epi.impl.adapter.database.bo.TimeToString;
import emds.mapping.expr.PathExpression;
import emds.mapping.type.AppInfo;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.ContentVisitor;
import emds.mapping.type.ElementKey;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.ParameterParser;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * build script proposals for a value tree of the BO database table
 * 
 */
public final class BoScriptBuilder {
	
	protected static Logger logger = Logger.getLogger("emds.epi"); 

	/**
	 * Node id to script, recreated by each buildOriginalScripts call; a later put for the same id
	 * replaces the earlier script.
	 */
	private Map<String, BoScript> treeElementMap;
	/**
	 * Root of the tree being built; both visitors compare against it to skip the root itself.
	 */
	private RootElementDef targetTreeDef;
	
	public BoScript lookupInitialScript(String nodeId){
	  return treeElementMap.get(nodeId);
	}
	
	/**
	 * Returns the map's live values view, so it reflects the map built by the most recent
	 * buildOriginalScripts call.
	 */
	public Collection<BoScript> getInitialScripts(){
	  return treeElementMap.values();
	}

	/*
	 *  build initial scripts from AppInfo declarations of table tree
	 *  
	 */
	public void buildOriginalScripts(RootElementDef rootTree) throws EpiBaseException{
		// A fresh map per call drops scripts of any earlier tree; with a null root the map stays
		// empty and the lookups find nothing.
		this.treeElementMap = new HashMap<String, BoScript>();
		this.targetTreeDef = rootTree;
    if (this.targetTreeDef == null){
      return;
    }
    //
    // build lookup expressions for simple types
    //
		this.targetTreeDef.traverseTree(new ContentVisitor() {
			public boolean visit(XMLElementDef elementTypeDef) throws EpiBaseException {
				if (elementTypeDef == targetTreeDef){
          return true;
        }
				String nodeId = elementTypeDef.getId();
				// Only single simple elements become column lookups; complex elements and multiple
				// simple elements take the else branch.
				if (elementTypeDef.isSimple() && !elementTypeDef.isMultiple()){
				  //
				  // check for <app:lookupStatement> indicator
				  //
				  String attributeName = elementTypeDef.getSimpleName();
				  AppInfo lookup = elementTypeDef.getOrchestraAppInfo("lookupStatement");
				  XMLElementDef tableDef = elementTypeDef.getParentElementDef();
          // The lookup is labelled with the owning table's display name, not the column's.
          String objectName = tableDef.getDisplayName();
          if (lookup != null){
            String expressionText = lookup.getContent();
            if (expressionText != null){
              // Select lookups are marked for caching, e.g. "select ID from T where X = $(x)"
              // becomes "select ID from T where X = $(x)\n using cache".
              if (expressionText.startsWith("select")){
                expressionText = expressionText + "\n using cache";
              }
            }
            String referencedObject = lookup.getAttributeValue("refObj");
            LookupStatement statement = new LookupStatement(nodeId, objectName, attributeName, referencedObject, expressionText);
            treeElementMap.put(nodeId, statement);
          }
          String generatorName;
          // Checked after the lookupStatement, so when both are declared the newID statement is
          // stored later under the same id and replaces the lookup.
          generatorName = elementTypeDef.lookupOrchestraAppInfo("valueGenerator");
				  if (generatorName != null){
				    // new generator is used for this element
				    // lookup relation table name and column name to create newID call
            String tablename = tableDef.lookupOrchestraAppInfo("tablename");
				    String columnname = elementTypeDef.lookupOrchestraAppInfo("columnname");
            // Example: tablename ORDERS and columnname ORDER_ID give newID('ORDERS','ORDER_ID').
            String expressionText = String.format("newID('%s','%s')", tablename, columnname);
            LookupStatement statement = new LookupStatement(nodeId, objectName, attributeName, null, expressionText);
            treeElementMap.put(nodeId, statement);
				  }
				} else {
	        // Runs for every non-single-simple element, whether or not it has relation info, and
	        // may add lookups for its key-reference columns.
	        checkForParentReferenceColumn(elementTypeDef);
				  //
				  // special handling for (multiple) attributes with <app:relationInfo> indicator
				  //
				  AppInfo relInfo = elementTypeDef.getOrchestraAppInfo("relationInfo");
				  if (relInfo != null){
				    String objectName = elementTypeDef.getSimpleName();
            String relationTable = relInfo.getAttributeValue("tablename");
            // The relation script goes into the after slot only; before text may be added by the
            // second pass and the leave text stays empty.
            String afterScript = createAfterScript(objectName, relInfo.getAttributes());
	          BoScript script = new TriggerScript(nodeId, objectName, relationTable, "", afterScript, "");
	          treeElementMap.put(nodeId, script);
				  }
				}
				return true;
			}
		});
		//
		// build the 'before enter' scripts for complex types by
		//   - combining the lookup expressions of the children
		//   - adding type conversion statements
		//
		this.targetTreeDef.traverseTree(new ContentVisitor() {
			public boolean visit(XMLElementDef elementTypeDef) throws EpiBaseException {
				if (elementTypeDef == targetTreeDef){
          return true;
        }
				// Simple elements get no before script; createBeforeScript inspects only direct
				// children.
				if (!elementTypeDef.isSimple()){
				  String beforeScript = createBeforeScript(elementTypeDef);
				  // An empty result means no required select lookups and no known conversions, so
				  // no script is created or changed.
				  if (beforeScript.length() > 0){
      			String nodeId = elementTypeDef.getId();
						// If the first pass stored a relation script for this element, it keeps
						// its after text and gains the before text. Otherwise a new script holds
						// only the before text.
						TriggerScript script = (TriggerScript) treeElementMap.get(nodeId);
						if (script == null){
		          String objectName = elementTypeDef.getSimpleName();
							script = new TriggerScript(nodeId, objectName, null, beforeScript, "", "");
							treeElementMap.put(nodeId, script);
						} else {
							script.setBeforeText(beforeScript);
						}
					}
				}
				return true;
			}
		});
	}

  /**
   * Handles foreign-key columns pointing at the parent table's generated key. For each key ref
   * whose referenced key belongs to the parent element, has exactly one field, and that field is a
   * simple element with a valueGenerator, the key ref's first field gets a lookup that copies the
   * parent value. Example: parent key ID with a generator and child column PARENT_ID yield
   * "$(../ID)" stored under PARENT_ID's node id.
   */
  private void checkForParentReferenceColumn(XMLElementDef targetDef){
    for(ElementKey keyRef: targetDef.getKeyRefs()){
      ElementKey referencedKey = keyRef.getReferencedKey();
      if (referencedKey == null){
        continue;
      }
      XMLElementDef referencedElement = referencedKey.getElementDef();
      XMLElementDef parentDef = targetDef.getParentElementDef();
      // Identity comparison: only the direct parent element counts, not any other table with an
      // equal definition.
      if (referencedElement != parentDef){
        // not the parent table
        continue;
      }
      List<PathExpression> referencedFields = referencedKey.getFields();
      if (referencedFields.size() != 1){
        // not a key with a single column
        continue;
      }
      PathExpression referencedField = referencedFields.get(0);
      AttributeDef attr = referencedField.getAttributeDef();
      if (!(attr instanceof XMLElementDef)){
        // not simple type
        continue;
      }
      XMLElementDef fieldDef = (XMLElementDef) attr;
      String gen = fieldDef.lookupOrchestraAppInfo("valueGenerator");
      if (gen == null){
        // no value generator is used
        continue;
      }
      
      List<PathExpression> fields = keyRef.getFields();
      PathExpression refField = fields.get(0);
      attr = refField.getAttributeDef();
      if (!(attr instanceof XMLElementDef)){
        // not simple type
        continue;
      }
      String nodeId = attr.getId();
      String objectName = targetDef.getSimpleName();
      String attributeName = attr.getSimpleName();
      String referencedObject = referencedElement.getSimpleName();
      String expressionText = String.format("$(../%s)", fieldDef.getSimpleName());
      LookupStatement statement = new LookupStatement(nodeId, objectName, attributeName, referencedObject, expressionText);
      treeElementMap.put(nodeId, statement);
    }
  }
	
	/*
	 *  build the script text to be executed at 'before' for the table element 
	 */
	public String createBeforeScript(XMLElementDef targetDef){
		// Appends conversion and null-check blocks in child order. A required child whose script
		// is a select lookup gets a warning block. Any simple child, required or optional, with a
		// known typeconversion app info gets a conversion block.
		StringBuilder builder = new StringBuilder(400);
		List<BaseContentDef> children = targetDef.getChildDefs();
		for(BaseContentDef contentDef: children){
			if (contentDef.isSimple()){
			  XMLElementDef attributeDef = (XMLElementDef) contentDef;
			  if (!attributeDef.isOptional()){
			    // attribute is declared required
	        String nodeId = attributeDef.getId();
	        // A multiple simple element with relation info has a TriggerScript under its id; only
	        // LookupStatements get a null check.
	        BoScript script = treeElementMap.get(nodeId);
	        LookupStatement lookupScript = script instanceof LookupStatement ? (LookupStatement) script : null;
	        if (lookupScript != null){
	          String referencedName = lookupScript.getReferencedObject();
	          String attributeName = lookupScript.getAttributeName();
	          String lookupText = lookupScript.getText();
	          // Only select lookups get a null check. newID and $(../x) expressions always yield a
	          // value, and a lookup without text yields none.
	          if (lookupText != null && lookupText.startsWith("select")){
	            // The first occurrence of "where" decides whether the warning names the lookup
	            // condition.
	            int whereIdx = lookupText.indexOf("where");
	              // Example: attribute CUST with referenced object CUSTOMER and no where clause
	              // gives "if $(CUST) = null then\n   RESULTMSG.warning CUST 'no CUSTOMER
	              // found';\nend\n\n".
	              builder.append("if $(");
	              builder.append(attributeName);
	              builder.append(") = null then\n");
	              builder.append("   RESULTMSG.warning ");
	              builder.append(attributeName);
	              builder.append(" ");
	              builder.append('\'');
	              builder.append("no ");
	              builder.append(referencedName);
	              builder.append(" found");
	              try{
		              if (whereIdx > 0){
                    builder.append(" for");
                    // skip 'where' keyword
		                ParameterParser parser = new ParameterParser(lookupText.substring(whereIdx + 5));
		                parser.buildExpression(builder);
		              } else {
		                builder.append('\'');
		              }
	              } catch(ConfigurationException ignored){
	                // On a parse failure the error is logged and the quote is closed here, so
	                // script generation continues with the next child.
	                logger.log(Level.SEVERE, "failed to build script", ignored);
	                builder.append('\'');
	              }
                builder.append(";\nend\n\n");
	          }
	        }
			    
			  }
        String converterName = attributeDef.lookupOrchestraAppInfo("typeconversion");
        if (converterName != null){
          String varName = attributeDef.getSimpleName();
          // StringToClob is matched by literal name, the other converters by the simple names of
          // their classes.
          if ("StringToClob".equals(converterName)){
            writeConversion(builder, varName, "stringToCLOB", null);
          } else if (converterName.equals(TimeToString.class.getSimpleName())){
            writeConversion(builder, varName, "timeToString", "HH.mm.ss");
          } else if (converterName.equals(DateToString.class.getSimpleName())){
            writeConversion(builder, varName, "dateToString", "yyyy-MM-dd-HH.mm.ss.SSS");
          } else if (converterName.equals(BooleanToYN.class.getSimpleName())){
            // Example for field FLAG: "if exists(FLAG) then\n   if $FLAG = TRUE then $FLAG = 'Y';
            // else $FLAG = 'N'; end\nend\n".
            String varRef = "$" + varName;
            builder.append("if exists(");
            builder.append(varName);
            builder.append(") then\n");
            builder.append("   if ");
            builder.append(varRef);
            builder.append(" = TRUE then ");
            builder.append(varRef);
            builder.append(" = ");
            builder.append("'Y';");
            builder.append(" else ");
            builder.append(varRef);
            builder.append(" = ");
            builder.append("'N';");
            builder.append(" end\n");
            builder.append("end\n");
          }
        }
			}
		}
		return builder.toString();
	}

  /**
   * Writes an exists-guarded reassignment through the named function; a null pattern omits the
   * second argument. Example: TEXT with stringToCLOB gives "if exists(TEXT) then\n   $TEXT =
   * stringToCLOB($TEXT);\nend\n".
   */
  private static void writeConversion(StringBuilder builder, String varName, String functionName, String pattern) {
    String varRef = '$' + varName;
    builder.append("if exists(");
    builder.append(varName);
    builder.append(") then\n");
    builder.append("   ");
    builder.append(varRef);
    builder.append(" = ");
    builder.append(functionName);
    builder.append('(');
    builder.append(varRef);
    if (pattern != null){
      builder.append(",'");
      builder.append(pattern);
      builder.append('\'');
    }
    builder.append(");\n");
    builder.append("end\n");
  }

  /**
   * Produces the relation-table maintenance script from the relationInfo attributes. If no row
   * links this child to the parent with VALIDTO after today, the script ends the child's current
   * assignments as of yesterday. It then deletes rows left with VALIDTO before VALIDFROM and
   * inserts a new row valid until 01.01.2100 under a newID key.
   */
  public static String createAfterScript(String objectName, Map<String, String> properties){
    String tablename = properties.get("tablename");
    String parentRefAttr = properties.get("parentRefAttr");
    String parentRefCol = properties.get("parentRefCol");
    String childRefAttr = properties.get("childRefAttr");
    String childRefCol = properties.get("childRefCol");
    String pkCol = properties.get("pkCol");
    // In MessageFormat a doubled quote yields one literal quote, so newID(''{1}'', ''{6}'')
    // becomes e.g. newID('REL', 'REL_ID').
    String afterFormat =
        "// generated by orchestra\n\n" 
            +"$(today) = today();\n"
            +"// check if a record exists within the relation table\n"
            +"if not exists {1}\n" 
            +"   where {2} = $({3}) and {4} = $(../{5})\n"
            +"     and VALIDTO > $(today)\n"
            +"then\n"
            +"   $(yesterday) = yesterday();\n"
            +"   // if the {8} is already assigned, set its VALIDTO date\n"
            +"   update {1} set VALIDTO = $(yesterday), USERCHG = $(USERCHG), DATCHG = $(DATCHG)\n"
            +"    where {2} = $({3})\n"
            +"      and VALIDTO > $(today);\n"
            +"\n"
            +"   delete FROM {1}\n"
            +"    where {2} = $({3}) and VALIDTO < VALIDFROM;\n"
            +"\n"
            +"   // generate a new id using AMT_HIGHESTKEY\n"
            +"   $({7}) = newID(''{1}'', ''{6}'');\n"
            +"   $(usuMaxDate) = toDate(''01.01.2100'');\n"
            +"\n"
            +"   insert into {1} ({6}, {4}, {2}, VALIDFROM, VALIDTO, CLIENT, USERCRE, DATCRE, USERCHG, DATCHG)\n"
            +"    values ($({7}), $(../{5}), $({3}), $(today), $(usuMaxDate), $(client), $(USERCRE), $(DATCRE), $(USERCHG), $(DATCHG));\n" + "end\n";
    // Argument 0 is not referenced by the pattern; index 7 fixes the script variable name
    // relationId. Example: childRefCol CHILD_ID, childRefAttr childId, parentRefCol PARENT_ID and
    // parentRefAttr parentId give "where CHILD_ID = $(childId) and PARENT_ID = $(../parentId)".
    return MessageFormat.format(afterFormat, new Object[]{"unknown",/*1*/ tablename,/*2*/childRefCol, /*3*/childRefAttr,/*4*/parentRefCol,/*5*/parentRefAttr,/*6*/pkCol,/*7*/"relationId",/*8*/objectName});
  }

}

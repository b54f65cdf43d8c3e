/*
 * Checks a BO database target channel's configuration and reports findings into a
 * ValidationResult. validateChannel checks the required references, sorts the channel's non-empty
 * scripts into trigger and lookup maps keyed by type node id, and loads the target message type's
 * content tree. validateScript then walks that tree table by table, parsing and validating
 * triggers and lookup expressions. validateKeys walks the tree a second time to check that key
 * settings fit each table's mapping mode. All of these methods share the targetConfig field and
 * the two script maps that validateChannel fills.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.adapter.database.boadapter.lang.BlockNamespace;
import emds.epi.impl.adapter.database.boadapter.lang.BoNamespace;
import emds.epi.impl.adapter.database.boadapter.lang.Expression;
import emds.epi.impl.adapter.database.boadapter.lang.GlobalNames;
import emds.epi.impl.adapter.database.boadapter.lang.TableMappingNamespace;
import emds.epi.impl.adapter.database.boadapter.lang.TriggerParser;
import emds.epi.impl.validation.ValidationHelper;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.ElementKey;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * Validates the configuration of a BO database target channel.
 */
public class BoDatabaseTargetValidator implements ChannelValidator {

    /**
     * Set at the start of each validateChannel call; validateKeys and loadMappingTarget read it,
     * so they only work after that assignment.
     */
    private BoDatabaseTargetConfig targetConfig;
    /**
     * Both maps are keyed by type node id; validateScript looks up entries by table id and by
     * column id.
     */
    private Map<String, TriggerScript> scripts = new HashMap<>();
    private Map<String, LookupStatement> lookups = new HashMap<>();


    /**
     * A configuration exception raised while loading or validating is reported as a WARNING, and
     * any other exception as an ERROR. Key validation still runs whenever the type tree loaded,
     * even if script validation failed.
     */
    @Override
    public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result) {
        this.targetConfig = (BoDatabaseTargetConfig) channel;
        Reference<MessageType> targetRef = targetConfig.getTargetType();
        Reference<InternalMessageMapping> mappingRef = targetConfig.getMessageMapping();
        // A target type is only required when no mapping gives one, because loadMappingTarget can
        // take the target from the mapping.
        if (mappingRef == null) {
            ValidationHelper.checkNullObject(targetConfig, targetRef,
                    LocalizedStringRepository.get("exception.target_type_not_specified"), result);
        }
        ValidationHelper.checkNullObject(targetConfig, targetConfig.getDatabaseReference(),
                "Database entry not specified", result);
        // Without either reference no type tree can be loaded, so the script and key checks are
        // skipped.
        if (targetRef == null && mappingRef == null) return;
        //
        // Read existing scripts
        //
        for (BoScript script : targetConfig.getScripts()) {
            // Scripts without text are left out of both maps, so they are never parsed.
            if (!script.hasText()) continue;
            // Anything that is not a LookupStatement is cast to TriggerScript. If two scripts
            // share a node id, the later one replaces the earlier.
            if (script instanceof LookupStatement) {
                lookups.put(script.getTypeNodeId(), (LookupStatement) script);
            } else {
                scripts.put(script.getTypeNodeId(), (TriggerScript) script);
            }
        }
        //
        // Validate script syntax and semantics
        //
        RootElementDef typeDef = null;
        // The first exception ends the whole recursive walk, so at most one script finding is
        // reported per call.
        try {
            typeDef = loadMappingTarget(mappingRef, targetRef);
            validateScript(typeDef, new GlobalNames());

        } catch (ConfigurationException e) {
            // Invalid type definition
            result.addResult(ValidationType.WARNING, targetConfig.getReference(), null, targetConfig.getName(), e.getMessage());

        } catch (Exception e) {
            // Script syntax or semantic error
            result.addResult(ValidationType.ERROR, targetConfig.getReference(), null, targetConfig.getName(), e.getMessage());
        }
        // typeDef stays null only if loading failed, and then there is nothing to check keys
        // against.
        if (typeDef != null) {
            for (BaseContentDef content : typeDef.getChildDefs()) {
                if (content instanceof XMLElementDef) {
                    XMLElementDef tableDef = (XMLElementDef) content;
                    validateKeys(result, typeDef, tableDef);
                }
            }
        }

    }


    /**
     * Checks whether key information is correctly specified for all tables
     * whose mapping mode is other than INSERT.
     */
    private void validateKeys(ValidationResult result, RootElementDef typeDef, XMLElementDef tableDef) {
        Map<String, MappingMode> mappingModes = targetConfig.getMappingModes();
        String nodeId = tableDef.getId();
        // A table with no configured mode counts as INSERT, which needs no key.
        MappingMode mappingMode = mappingModes.get(nodeId);
        if (mappingMode == null) mappingMode = MappingMode.INSERT;
        // The table name only appears in the error message; the display name is the fallback when
        // the "tablename" app info is missing.
        String tableName = tableDef.lookupOrchestraAppInfo("tablename");
        if (tableName == null) {
            tableName = tableDef.getDisplayName();
        }

        if (mappingMode != MappingMode.INSERT) {
            // Check if key has been specified by user
            Map<String, String> keyNames = targetConfig.getUsedKeys();
            String keyName = keyNames.get(nodeId);
            boolean keyFound = false;
            // The chosen key name must match a key declared on this table node; a missing name or
            // an unknown name both cause the error.
            if (keyName != null) {
                for (ElementKey key : tableDef.getKeys()) {
                    if (keyName.equals(key.getName())) {
                        keyFound = true;
                    }
                }
            }
            if (!keyFound) {
                String missingKeyMsg = LocalizedStringRepository.get(
                        "exception.missing_key_for_table_{0}._mode_{2}_not_allowed",
                        new Object[]{tableName, mappingMode.toString()});
                result.addResult(ValidationType.ERROR, targetConfig.getReference(), null,
                        targetConfig.getName(), missingKeyMsg);
            }
        }
        //
        // Process child elements (tables)
        //
        for (BaseContentDef content : tableDef.getChildDefs()) {
            // Only complex children are nested tables. Simple children are columns and are
            // skipped, so recursion follows the table hierarchy.
            if (content instanceof XMLElementDef) {
                XMLElementDef childDef = (XMLElementDef) content;
                if (childDef.isSimple()) continue;
                validateKeys(result, typeDef, childDef);
            }
        }
    }


    /**
     * Validates the trigger scripts and lookup expressions for a given type node
     *
     * @param tableDef table node
     * @param upper enclosing namespace
     * @throws ConfigurationException if the type definition has an invalid format
     * @throws SyntaxException if a syntax error occurs
     */
    private void validateScript(XMLElementDef tableDef, BoNamespace upper) throws ConfigurationException, SyntaxException {
        // Names are resolved through a chain: block variables, then this table's fields, then the
        // enclosing namespace. Nested tables get varNames as their upper namespace, so they see
        // the names of all enclosing tables.
        TableMappingNamespace tableFields = new TableMappingNamespace(upper, tableDef);
        BlockNamespace varNames = new BlockNamespace(tableFields);

        //
        // Read script
        //
        String tableId = tableDef.getId();
        TriggerScript script = scripts.get(tableId);
        Trigger beforeChange = null;
        Trigger afterEnter = null;
        Trigger beforeLeave = null;

        // A trigger object is built only for text that is not blank, so a script made only of
        // whitespace produces no trigger.
        if (script != null) {
            String text = script.getBeforeText();
            if (text != null && text.trim().length() > 0) {
                beforeChange = new Trigger(Trigger.Type.BEFORE_CHANGE);
                beforeChange.setScript(text);
            }
            text = script.getAfterText();
            if (text != null && text.trim().length() > 0) {
                afterEnter = new Trigger(Trigger.Type.AFTER_ENTER);
                afterEnter.setScript(text);
            }
            text = script.getLeaveText();
            if (text != null && text.trim().length() > 0) {
                beforeLeave = new Trigger(Trigger.Type.BEFORE_LEAVE);
                beforeLeave.setScript(text);
            }
        }

        //
        // Process all simple child elements
        //
        HashMap<String, Expression> lookupExpressions = new HashMap<>();
        for (BaseContentDef content : tableDef.getChildDefs()) {

            if (content instanceof XMLElementDef) {
                XMLElementDef childDef = (XMLElementDef) content;

                if (!childDef.isSimple()) continue;

                // A repeating simple element cannot map to a single column. The resulting
                // ConfigurationException is reported as a warning by validateChannel.
                if (childDef.getCardinality().isMultiple()) {
                    throw new ConfigurationException(
                            LocalizedStringRepository.get("exception.messagetype_has_invalid_format_for_database_mapping._wrong_cardinality"));
                }
                String attributeName = childDef.getSimpleName();
                String columnName = childDef.lookupOrchestraAppInfo("columnname");
                // Only elements with a "columnname" app info and a lookup statement take part in
                // lookup validation.
                if (columnName == null) continue;

                String id = childDef.getId();
                LookupStatement lookup = lookups.get(id);
                if (lookup == null) continue;

                String expressionText = lookup.getText();
                // The lookup text must be one expression ending in ";", parsed without any trigger
                // context.
                TriggerParser source = new TriggerParser(expressionText, null);
                source.skipSpace();

                Expression lookupExpression = source.expectExpression(";");
                // A null result is skipped rather than reported.
                if (lookupExpression == null) continue;
                // Keyed by simple name, so two columns with the same simple name keep only the
                // last expression.
                lookupExpressions.put(attributeName, lookupExpression);
            }
        }

        //
        // Validate parsed expressions
        //

        //
        // Validate beforeChange trigger
        //
        if (beforeChange != null) {
            // Validation runs in this sequence: before-change trigger, lookups, after-enter
            // trigger, nested tables, then before-leave trigger.
            beforeChange.validate(varNames);
        }
        //
        // Process lookup expressions
        //
        for (Expression lookupExpression : lookupExpressions.values()) {
            // HashMap iteration order is unspecified, so when several lookups are invalid, which
            // error is reported first can vary.
            lookupExpression.validate(varNames);
        }
        //
        // Validate afterEnter trigger
        //
        if (afterEnter != null) {
            afterEnter.validate(varNames);
        }
        //
        // Recursively process child elements (of complex type)
        //
        for (BaseContentDef content : tableDef.getChildDefs()) {

            if (content instanceof XMLElementDef) {
                XMLElementDef childDef = (XMLElementDef) content;

                if (childDef.isSimple()) continue;
                // Child tables are validated before this table's before-leave trigger, in document
                // order.
                validateScript(childDef, varNames);
            }
        }
        //
        // Validate beforeLeave trigger
        //
        if (beforeLeave != null) {
            beforeLeave.validate(varNames);
        }

    }

    /**
     * Resolves the root content tree through the persistence service, using the scenario reader
     * for the channel's own process scenario ID.
     */
    private RootElementDef loadMappingTarget(Reference<InternalMessageMapping> mappingRef, Reference<MessageType> targetRef) throws EpiBaseException {
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(targetConfig.getProcessScenarioID());
        // An explicit target type wins; only when it is absent is the target taken from the
        // internal mapping.
        if (targetRef == null) {
            InternalMessageMapping internalMapping = processScenario.load(mappingRef);
            targetRef = internalMapping.getTarget();
        }
        MessageType targetType = processScenario.load(targetRef);
        return targetType.getContentTree(processScenario);
    }

    /**
     * Always true for any channel, so null reference validation applies to every channel handled
     * here.
     */
    @Override
    public boolean needNullReferenceValidation(Channel element) {
        return true;
    }
}

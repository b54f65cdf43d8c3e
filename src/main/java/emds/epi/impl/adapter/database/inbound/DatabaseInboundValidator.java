/*
 * Checks a database inbound channel configuration and adds an error entry to the ValidationResult
 * for each problem, without stopping at the first one. Null checks cover the name, database,
 * message definition, timing and primary keys; the primary-key list must also be non-empty. The
 * wait condition must be non-blank and must not start with "<". The update action is checked the
 * same way only when rows are updated rather than deleted.
 */
package emds.epi.impl.adapter.database.inbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.adapter.database.DatabaseInboundConfig;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 * Class for validation of the database inbound configuration
 */
public class DatabaseInboundValidator implements ChannelValidator {


    public DatabaseInboundValidator() {
        super();
    }


    public void validateChannel(ProcessScenarioReader scenario,
                                Channel element,
                                ValidationResult result) {
        DatabaseInboundConfig config = (DatabaseInboundConfig)element;


        ValidationHelper.checkNullString(element,
                                         config.getName(),
                                         LocalizedStringRepository.get("exception.adapter_name_not_specified"),
                                         result);

        ValidationHelper.checkNullObject(element,
                                         config.getDatabaseReference(),
                                         "database not specified",
                                         result);

        ValidationHelper.checkNullObject(element,
                                         config.getMessageDefinition(),
                                         "inbound message not specified",
                                         result);
          

        ValidationHelper.checkNullObject(element,
                                         config.getTiming(),
                                         "polling not specified",
                                         result);
        ValidationHelper.checkNullObject(element,
                                         config.getPrimaryKeys(),
                                         "primary key not specified",
                                         result);
                
        // A null list was already reported above; the size check runs only for a non-null list and
        // reports an empty one with the same message.
        if (config.getPrimaryKeys() != null) {
            ValidationHelper.checkBooleanVal(element,
                                             config.getPrimaryKeys().size()>0,
                                             "primary key not specified",
                                             result);
        }
        String waitCond = config.getWaitCondition();
        String errorMessage = null; 
        // Both checks apply to the trimmed text: "   " counts as missing, and "  <x" counts as
        // invalid because it starts with "<" after trimming.
        if ( waitCond==null || waitCond.trim().length()==0 ) {
            errorMessage = "wait condition not specified";
        } else {
            if (waitCond.trim().startsWith("<")) {
                errorMessage = "invalid wait condition";
            }
        }
        if ( errorMessage != null ) {
            result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(),
                             errorMessage);
        }
        errorMessage = null; 
            
        // A delete action needs no update text, which matches start, where only the update form
        // reads getUpdateAction.
        if ( ! config.isDeleteAction() ) {
            String updateAction = config.getUpdateAction();
            if ( updateAction==null || updateAction.trim().length()==0 ) {
                errorMessage = "processed action not specified";
            } else {
                if (updateAction.trim().startsWith("<")) {
                    errorMessage = "invalid processed action";
                }
            }
            if ( errorMessage != null ) {
                result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(),
                                 errorMessage);
            }
            errorMessage = null; 
        }
    }


    /**
     * Always true, so the checks are requested even for channels that hold null references.
     */
    public boolean needNullReferenceValidation(Channel element) {
        return true;
    }


}

/*
 * Adds one message to the result for each of the three config references that is null, so an empty
 * config yields three messages. The element is cast to DatabaseTargetConfig, which means any other
 * channel class fails with a ClassCastException.
 */
package emds.epi.impl.adapter.database.targetmapper;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class DatabaseTargetValidator implements ChannelValidator {

	public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result) {
		DatabaseTargetConfig config = (DatabaseTargetConfig)element;
		ValidationHelper.checkNullObject(element, config.getMessageMapping(), "Message mapping not specified", result);
		ValidationHelper.checkNullObject(element, config.getDatabaseReference(), "Database entry not specified", result);
		ValidationHelper.checkNullObject(element, config.getTargetMessage(), LocalizedStringRepository.get("exception.target_message_not_specified"), result);
	}
	
	/**
	 * Returns true for every element, whatever its state.
	 */
	public boolean needNullReferenceValidation(Channel element) {
		return true;
	}

}

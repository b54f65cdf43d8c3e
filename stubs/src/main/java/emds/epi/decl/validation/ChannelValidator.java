// Stand-in for the platform's emds.epi.decl.validation.ChannelValidator: checks the configuration of
// a channel type's channels.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;

public interface ChannelValidator {

	void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result);

	/** True if the validator checks the channel's references itself. */
	boolean needNullReferenceValidation(Channel channel);
}

/*
 * Validates a DB mapper channel, adding an entry to the result when no target database reference
 * is set or when no data source is selected; needNullReferenceValidation returns true for every
 * channel.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class DBMapperValidator implements ChannelValidator {

  public boolean needNullReferenceValidation(Channel element) {
    return true;
  }
  public void validateChannel(ProcessScenarioReader scenario, Channel channel,
      ValidationResult result) {
    DBMapperConfig mapperConfig = (DBMapperConfig)channel;
    ValidationHelper.checkNullObject(mapperConfig, mapperConfig.getTargetDBReference(), 
	LocalizedStringRepository.get("exception.no_target_database_selected"), result);
    ValidationHelper.checkBooleanVal(mapperConfig, mapperConfig.isSourceSelected(),
	"no data source selected", result);
  }
}

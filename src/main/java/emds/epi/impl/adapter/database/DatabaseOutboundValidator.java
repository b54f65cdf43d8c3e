/*
 * Checks a saved database outbound config and adds errors to the ValidationResult instead of
 * throwing. It checks the name and the database reference, and stops early when no script is set.
 * In preprocessor mode each listed variable must be a declared parameter used for input or
 * input-output. The script is then parsed, its declarations are set from the parameters, and it is
 * checked against the channel and the stored namespaces.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.adapter.database.parser.DatabaseScriptParserV2;
import emds.epi.impl.adapter.database.parser.StringProvider;
import emds.epi.impl.adapter.database.parser.syntax.Script;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validator of database outbound adapter
 *
 */
public class DatabaseOutboundValidator implements ChannelValidator{
	
	@Override
	public void validateChannel(ProcessScenarioReader reader,Channel channel,ValidationResult result){
		DatabaseOutboundConfig dbConfig = (DatabaseOutboundConfig)channel;
		ValidationHelper.checkNullString(channel,dbConfig.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
		ValidationHelper.checkNullObject(channel,dbConfig.getDatabaseReference(), "database not specified", result);
		// Only a null script ends validation early; any name or database errors already added stay
		// in the result.
		if( dbConfig.getDatabaseScript()==null ) {
			result.addResult(ValidationType.ERROR,channel.getReference(),null,channel.getName(),"no script specified");
			return;
		}
		// The variables are split on commas and trimmed, and blanks are skipped, so "a, ,b" checks
		// only "a" and "b".
		if( dbConfig.isPreProcessorMode() ) {
			ValidationHelper.checkNullString(channel,dbConfig.getPreProcessorVars(), "List of pre-processor-variables is empty", result);
			if( dbConfig.getPreProcessorVars()!=null ) {
				String parts[] = dbConfig.getPreProcessorVars().split(",");
				for(String part:parts) {
					part = part.trim();
					if( part.length()>0 ) {
						Parameter param = TypeHelper.containsParameter(dbConfig.getParameters(), part); 
						if( param==null )
							result.addResult(ValidationType.ERROR,channel.getReference(),null,channel.getName(),"Paramter "+part+" used for pre-processing but not defined");
						else if( param.getUsagePattern()!=Parameter.UsagePattern.INPUT && param.getUsagePattern()!=Parameter.UsagePattern.IN_OUT )
							result.addResult(ValidationType.ERROR,channel.getReference(),null,channel.getName(),"Output-Paramter "+part+" not allowed for preprocessing");
					}
				}
			}
		}
		
		DatabaseScriptParserV2 parser = new DatabaseScriptParserV2(new StringProvider(dbConfig.getDatabaseScript()));
		ExtendedTypes.all();
		try {
			Script script = parser.parse();
			script.setDeclarations(dbConfig.getParameters());
			TypeHelper.checkInterfaceParameters(script.getDeclarations());
			script.validate(channel, dbConfig.getNamespaceContext());
		} catch (Exception e) {
			Logger.getLogger(DatabaseOutboundValidator.class.getCanonicalName()).log(Level.FINE, "Failed to validate database script", e);
			// The exception's localized message is reported when it has text; otherwise the
			// generic localized script error is reported.
			if( e.getMessage()!=null && e.getMessage().length()!=0 ) {
				result.addResult(ValidationType.ERROR,channel.getReference(),null,channel.getName(),e.getLocalizedMessage());
			}
			else {
				result.addResult(ValidationType.ERROR,channel.getReference(),null,channel.getName(),LocalizedStringRepository.get("exception.unspecified_error_in_database_script_found"));
			}
		}
			

	}
	
	@Override
	public boolean needNullReferenceValidation(Channel ch){
		return true;
	}

}

package emds.epi.impl.adapter.database;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.util.HashMap;
import java.util.List;

/**
 * Validator for {@link DatabaseReaderConfig} channel.
 *
 */
public class DatabaseReaderValidator implements ChannelValidator {

	@Override
	public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result) {
		DatabaseReaderConfig config = (DatabaseReaderConfig) element;
		ValidationHelper.checkNullString(element, config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
		// Further checks go ahead even when the name or database is missing, so all errors are
		// reported together.
		ValidationHelper.checkNullObject(element, config.getDatabaseReference(), "database not specified", result);
		DatabaseMessageDefinition dbMessageDefinition =  config.getMessageDefinition();
		if (dbMessageDefinition == null) {
			result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(), "inbound message not specified");
		} else {
			// Only runs when a message definition exists, because the where part lives on its root
			// table.
			checkWherePart(config, dbMessageDefinition, result);
		}
	}
	
	/**
	 * Checks if there are variables referenced inside the "where" section for which no property is defined.
	 * This allows better design rule checks from outside the adapter module without the need to understand the internals of 
	 * the where part
	 * 
	 * @param dbReaderConfig
	 * @param dbMessageDef
	 * @param result
	 */
	private void checkWherePart(DatabaseReaderConfig dbReaderConfig, DatabaseMessageDefinition dbMessageDef, ValidationResult result) {
		List<Parameter> params = dbReaderConfig.getParameters();
		HashMap<String,Parameter> paramMap = new HashMap<>();
		String rootTableName =dbReaderConfig.getRootTable();
		TableDefinition rootTable =dbMessageDef.getTable(rootTableName);
		String wherePart =rootTable.getWherePart();
		// Every variable named in the where part must match a parameter name exactly; each one
		// missing gives an error.
		List<String> vars  = StatementHelper.getVarList(wherePart);
		// Duplicate parameter names are harmless here: the last one wins, and only the name is
		// checked.
		for (Parameter param: params) {
			paramMap.put(param.getName(), param);
		}
		for(String var: vars) {
			if (!paramMap.containsKey(var)) {
				result.addResult(ValidationType.ERROR, dbReaderConfig.getReference(), null, dbReaderConfig.getName(), "Variable "+var+" not specified");				
			}
		}
	}

	@Override
	public boolean needNullReferenceValidation(Channel element) {
		return true;
	}

}

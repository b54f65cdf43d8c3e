/*
 * Validates a blob reader channel. It checks that a name, table and column are given and that a
 * database reference is set. It then checks that every variable used in the where part is declared
 * as a parameter, reporting each missing one as an error in the result.
 */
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
 * Validator for the blob reader channel configuration
 * 
 */
public class BlobReaderValidator implements ChannelValidator
{

    @Override
    public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result)
    {
        BlobReaderConfig config = (BlobReaderConfig) element;

        ValidationHelper.checkNullString(element, config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
        ValidationHelper.checkNullString(element, config.getTable(), "Table not specified", result);
        ValidationHelper.checkNullString(element, config.getColumn(), "column not specified", result);
        ValidationHelper.checkNullObject(element, config.getDatabaseReference(), "database not specified", result);
        // Runs even if the earlier checks failed, so all problems are reported together.
        checkWherePart(config, element, result);
    }

    private void checkWherePart(BlobReaderConfig config, Channel element, ValidationResult result)
    {
        List<Parameter> params = config.getParameters();
        HashMap<String, Parameter> paramMap = new HashMap<String, Parameter>();
        String wherePart = config.getWhereStatement();
        List<String> vars = StatementHelper.getVarList(wherePart);
        for (Parameter param : params)
        {
            // Parameters are keyed by name; if two share a name, the later one replaces the
            // earlier one.
            paramMap.put(param.getName(), param);
        }
        for (String var : vars)
        {
            if (!paramMap.containsKey(var))
            {
                // One error is added for each listed variable that has no parameter of the same
                // name.
                result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(), "Variable " + var + " not specified");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean needNullReferenceValidation(Channel element)
    {
        // Returning true requests validation even when the channel's references are null.
        return true;
    }

}

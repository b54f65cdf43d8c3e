/*
 * Base for trigger-language statements. It provides a default validate that does nothing, reports
 * no variable references, and renders toString through writeTo. evalToInteger is a shared helper
 * for statements that need an integer-valued expression.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.util.LocalizedStringRepository;

import java.sql.SQLException;

public abstract class AbstractStatement implements Statement {

	/**
	 * Any Number is truncated with intValue, so 3.7 gives 3. Any other result, null included,
	 * raises a ConfigurationException whose message contains the given type text.
	 */
	public final static int evalToInteger(Expression expression, BoMappingContext context, String type)
			throws SQLException, EpiBaseException {
		Object value = expression.evaluate(context);
		if(value instanceof Number)
			return ((Number)value).intValue();
		throw new ConfigurationException(LocalizedStringRepository.get("exception.for_loop_expects_numeric_{0}_expression", new Object[]{type}));
	}

	@Override
    public String toString() {
		StringBuilder builder = new StringBuilder(200);
		writeTo(builder) ;
		return builder.toString() ;
	}

	@Override
    public void validate(BlockNamespace varNames) throws ConfigurationException {
	}

    @Override
    public boolean referencesVar(String varPath) {
        return false;
    }
}

/*
 * Logical negation of one condition in the trigger language. parse recognises a leading 'not' and
 * wraps the condition parsed after it, evaluate inverts that condition's result, and init, name
 * validation and variable lookup go straight to the wrapped condition.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

public class NotCondition implements Condition
{
	private Condition other;
	
	/**
	 * The constructor is private, so instances come only from parse.
	 */
	private NotCondition(Condition other)
	{
		this.other = other;
	}
	
	@Override
	public void init(DBConnection connection)
		throws SQLException
	{
		other.init(connection);
	}
	
	@Override
	public boolean evaluate(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		return ! other.evaluate(context);
	}
	
	@Override
	public void writeTo(StringBuilder builder)
	{
		builder.append("not ");
		other.writeTo(builder);
	}

	public static NotCondition parse(TriggerParser source, String endToken)
		throws SyntaxException
	{
		// A null return tells the caller that no 'not' is present, so it can try other condition
		// forms.
		if (!source.readKey("not")) {
			return null;
		}
		// The operand is whatever parseCondition returns for the same endToken.
		Condition other = source.parseCondition(endToken);
		return new NotCondition(other);
	}

	@Override
	public void validateNames(BlockNamespace varNames)
		throws ConfigurationException
	{
		other.validateNames(varNames);
	}

	@Override
	public boolean referencesVar(String varPath)
	{
		return other.referencesVar(varPath);
	}
}

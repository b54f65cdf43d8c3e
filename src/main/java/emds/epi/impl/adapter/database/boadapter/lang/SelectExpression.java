/*
 * Lets a SELECT appear as a value in expressions by wrapping an SQLQuery. evaluate returns the
 * query's single-value lookup result, cached or not. init, validation, variable lookup and writing
 * are all passed on to the query.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.DBConnection;

import java.sql.SQLException;

public class SelectExpression extends AbstractExpression
{
	private SQLQuery query;

	/**
	 * The constructor is private; parse builds instances and returns null when the input does not
	 * start with select.
	 */
	private SelectExpression(SQLQuery query)
	{
		this.query = query;
	}

	@Override
	public void validate(BlockNamespace varNames)
		throws ConfigurationException
	{
		query.validate(varNames);
	}
	
	@Override
	public boolean referencesVar(String varPath)
	{
		return query.referencesVar(varPath);
	}
	
	@Override
	public void init(DBConnection connection)
		throws SQLException
	{
		query.init(connection);
	}
	
	@Override
	public Object evaluate(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		// Yields null when the query has no row or column 1 is null, on both the cached and the
		// uncached path.
		return query.executeLookup(context);
	}
	
	@Override
	public void writeTo(StringBuilder builder)
	{
		query.writeTo(builder);
	}
	
	public static SelectExpression parse(TriggerParser source, String stopToken)
		throws SyntaxException
	{
		SQLQuery statement = SQLQuery.parse(source, stopToken);
		if (statement == null) {
			return null;
		}
		
		return new SelectExpression(statement);
	}
}

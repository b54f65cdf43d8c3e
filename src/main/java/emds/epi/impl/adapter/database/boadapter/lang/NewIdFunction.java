/*
 * Script function newID. It takes a table name and a column name and returns the next integer from
 * the context's IdGenerator for that table and column, within the schema held in the global
 * DBSCHEMANAME variable.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.epi.impl.adapter.database.boadapter.IdGenerator;

import java.sql.SQLException;

public class NewIdFunction extends Function
{
	public NewIdFunction()
	{
		super("int newID(string tablename, string columnname)");
	}
	
	@Override
	public Integer evaluate(BoMappingContext context, int argc, Object[] args)
		throws EpiBaseException, SQLException
	{
		// The schema is not a script argument: it comes from the context's globals, and arguments
		// 0 and 1 are the table and the column.
		String schema = (String)context.getGlobalVariable(GlobalVariables.DBSCHEMANAME);
		String table = getStringArg(argc, args, 0);
		String columnname = getStringArg(argc, args, 1);
		IdGenerator generator = context.getIdGenerator(schema, table, columnname);
		return generator.newId();
	}
}

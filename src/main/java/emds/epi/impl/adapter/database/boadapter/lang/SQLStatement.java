/*
 * Data-changing SQL in a trigger. parse accepts update, insert, delete, call or execsql and builds
 * the statement text. execute binds parameters from the context and runs the statement as an
 * update.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;
import emds.util.SourcePos;

import java.sql.SQLException;

public class SQLStatement extends AbstractSQLStatement implements Statement
{
	public SQLStatement(String prefix, String text, String suffix)
	{
		super(prefix, text, suffix);
	}

	public SQLStatement(String text)
	{
		super(text);
	}

	@Override
	public void execute(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		logger.fine(statementText);
		bindParameter(context);
		executeUpdate0();
	}

	public static SQLStatement parse(SourcePos source, String stopToken)
		throws SyntaxException
	{
		String keyword = source.readKeyword("update", "insert", "delete", "call", "execsql");
		if (keyword == null) {
			return null;
		}
		
		SQLStatement result;
		// 'call p(...)' becomes the JDBC escape '{call p(...)}'.
		if ("call".equals(keyword)) {
			String rest = source.readUntil(stopToken);
			result = new SQLStatement("{call ", rest, "}");
		}
		else if ("execsql".equals(keyword)) {
			String rest = source.readUntil(stopToken);
			result = new SQLStatement(rest); 
		}
		else {
			String rest = source.readUntil(stopToken);
			// update, insert and delete keep their keyword, joined to the rest by one space, so
			// 'delete from t' stays 'delete from t'.
			result = new SQLStatement(keyword + ' ' + rest); 
		}			
			
		// readUntil must have stopped at stopToken; anything else, such as the end of input, is
		// reported as a syntax error.
		if (!source.at(stopToken)) {
			source.syntaxError("expected " + stopToken);
		}
			
		return result;
	}

}

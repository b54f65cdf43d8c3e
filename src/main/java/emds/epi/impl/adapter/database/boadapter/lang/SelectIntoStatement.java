/*
 * Statement 'select <list> into $(v1), $(v2) ... from <rest>', which copies the first result row
 * into script variables. parse removes the into clause to build plain SQL. execute stores column
 * i+1 in the i-th variable. validate adds those variables to the block namespace. writeTo puts an
 * into clause with the stored names back into the SQL text.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.BoMappingContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class SelectIntoStatement extends AbstractSQLStatement implements Statement
{
	/**
	 * Target variable names in select-list order; parse requires at least one.
	 */
	private ArrayList<String> inputNames;

	private SelectIntoStatement(String text, ArrayList<String> inputNames)
	{
		super(text);
		this.inputNames = inputNames;
	}

	public ResultSet executeQuery(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		logger.fine(statementText);
		bindParameter(context);
		return super.executeQuery();
	}

	@Override
	public void execute(BoMappingContext context)
		throws SQLException, EpiBaseException
	{
		ResultSet resultSet = executeQuery(context);
		// With no result set there is nothing to assign, and the variables keep their values.
		if (resultSet == null) {
			return;
		}
		
		try {
			// Only the first row is read; when there is no row, no variable is set.
			if (resultSet.next()) { 
				for (int columnIndex = 0; columnIndex < inputNames.size(); columnIndex++) {
					Object value = resultSet.getObject(columnIndex + 1);
					String varname = inputNames.get(columnIndex);
					context.setVariable(varname, value);
				}	
			}
		} finally {
			resultSet.close();
		}
	}

	@Override
	public void validate(BlockNamespace varNames)
		throws ConfigurationException
	{
		// The target names are added to the namespace after the statement's own SQL has been
		// validated.
		super.validate(varNames);
		
		for (String inputName : inputNames) {
			varNames.add(inputName);
		}
	}
	
	@Override
	public final void writeTo(StringBuilder builder)
	{
		// The prepared text is used when present, otherwise the text built by parse.
		String text = preparedText;
		if (text == null) {
			text = statementText;
		}
		
		// The text is split at the first 'from', with the into clause inserted before it. For
		// example, 'select a, b from t' with targets x and y prints 'select a, b into x, y from
		// t'.
		int fromPos = text.indexOf("from");
		builder.append(text.substring(0, fromPos));
		
		Iterator<String> names = inputNames.iterator();
		builder.append("into ");
		builder.append(names.next());
		while (names.hasNext()) {
			builder.append(", ");
			builder.append(names.next());
		}
		builder.append(' ');
		builder.append(text.substring(fromPos));
	}

	public static SelectIntoStatement parse(TriggerParser source, String stopToken)
		throws SyntaxException
	{
		if (!source.readKeyword("select")) {
			return null;
		}
		
		// The select list is everything before 'into'; the into clause itself never reaches the
		// SQL.
		String selectList = source.readUntil("into");
		source.expect("into");
		
		ArrayList<String> inputNames = new ArrayList<String>();
		// Each target must be written as $(name); one is required and more may follow after
		// commas.
		if (!source.readKey("$(")) {
			source.syntaxError("expected variable");
		}
		String varname = source.readName();
		source.expect(')', "variable name not closed");
		inputNames.add(varname);
		while (source.readKey(",")) {
			if (!source.readKey("$(")) {
				source.syntaxError("expected variable");
			}
			varname = source.readName();
			source.expect(')', "variable name not closed");
			inputNames.add(varname);
		}
	
		source.expect("from");
		String rest = source.readUntil(stopToken);
		// Rebuilds the SQL without the into clause, so 'select a into $(x) from t' runs as select
		// a from t, with the whitespace kept as it was read.
		String text = String.format("select %s from %s", selectList, rest); 
		
		if (!source.at(stopToken)) {
			source.syntaxError("expected " + stopToken);
		}
		
		return new SelectIntoStatement(text, inputNames);
	}
}

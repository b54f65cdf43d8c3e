// Stand-in for the platform's emds.util.ParameterParser: turns the conditions of a where clause
// ("COL = $(var) and COL2 = 'x'") into the rest of a string expression that names each column with
// its value, "' COL=' + $(var) + ' COL2=x'", closing the quote that the caller opened.
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.SyntaxException;

public class ParameterParser {

	private final SourcePos source;

	public ParameterParser(String whereClause) {
		this.source = new SourcePos(whereClause, 1);
	}

	public void buildExpression(StringBuilder builder) throws ConfigurationException {
		source.skipSpace();
		do {
			String column = source.readName('.');
			if (column == null)
				source.syntaxError("expected column name");
			source.expect("=");
			builder.append(' ').append(column).append('=');
			if (source.readKey("$(")) {
				String variable = source.readUntil(')');
				source.expect(')');
				builder.append("' + $(").append(variable).append(") + '");
			}
			else {
				String literal = source.readLiteral();
				if (literal == null)
					literal = source.readName();
				if (literal == null)
					throw new SyntaxException("expected value of " + column, null, 1);
				builder.append(literal.replace("'", ""));
			}
		} while (source.readKeyword("and"));
		// a lookup's select may end with its "using cache" option
		if (!source.atEnd() && !(source.readKeyword("using") && source.readKeyword("cache") && source.atEnd()))
			source.syntaxError("unexpected text");
		builder.append('\'');
	}
}

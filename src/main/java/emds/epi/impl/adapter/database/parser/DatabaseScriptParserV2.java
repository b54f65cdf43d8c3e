package emds.epi.impl.adapter.database.parser;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.process.Expression;
import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.epi.impl.adapter.database.parser.syntax.Assignment;
import emds.epi.impl.adapter.database.parser.syntax.CreateMessage;
import emds.epi.impl.adapter.database.parser.syntax.CreateResultSet;
import emds.epi.impl.adapter.database.parser.syntax.SQLSelectStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;
import emds.epi.impl.adapter.database.parser.syntax.Script;
import emds.util.SourcePos;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * Parser of the database script of the outbound adapter. A script is a list of statements:
 * 
 * <pre>
 * VAR = javaExpression;
 * VAR = XPath(path);                                 // the path may start at a message: $MSG/...
 * VAR = create resultset select ...;
 * VAR = create [temporary|external] message "name" in namespace "uri"
 * {
 *     select into TABLE: COL [AS 'attr'], ... | * from ... [where ...] ( ; | { child selects } )
 * }
 * any other SQL statement;
 * </pre>
 * 
 * In SQL text, <code>:Language(text)</code> is a parameter: the value of the expression of that
 * language, e.g. <code>:Java(ID + 1)</code>, or <code>:Join(COL)</code> for the column COL of the
 * parent row of a child select.
 */
public class DatabaseScriptParserV2 extends SourcePos {

	/** a quoted literal, or a parameter start ":Language(" */
	private static final Pattern	PARAMETER = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|:([A-Za-z]\\w*)\\(");

	/**
	 * A null text reaches this point as an empty script, which parses to no statements.
	 */
	public DatabaseScriptParserV2(StringProvider provider) {
		super(provider.getText(), "script", 1);
	}

	/**
	 * @return the statements of the script
	 * @throws ParseException with the line of the first syntax error
	 */
	public Script parse() throws ParseException {
		try {
			List<Object> statements = new ArrayList<Object>();
			// Space is skipped before each end check, so blanks after the last ';' add no empty
			// statement.
			skipSpace();
			while (!atEnd()) {
				statements.add(parseStatement());
				skipSpace();
			}
			return new Script(statements);
		} catch (SyntaxException e) {
			// Each syntax error leaves as a ParseException, with the SyntaxException kept as its
			// cause.
			throw new ParseException(e.getMessage(), e);
		}
	}

	private Object parseStatement() throws SyntaxException {
		// The line is taken before reading, so errors in the statement point to its first line.
		int line = getLineNumber();
		SourcePos start = copy();
		String variable = readName();
		// Only a name followed by a single '=' starts an assignment. "X == ..." or a name followed
		// by anything else is SQL.
		if (variable != null && at('=') && !at("==")) {
			readKey("=");
			return parseAssignment(line, variable);
		}
		// Rewinding keeps the name just read in the SQL text, e.g. the "update" of "update T set
		// ...".
		copyFrom(start);
		SQLStatement statement = sqlStatement(line, readUntil(";"));
		expect(';', "expected ';' after the SQL statement");
		return statement;
	}

	private Object parseAssignment(int line, String variable) throws SyntaxException {
		if (readKeyword("create")) {
			if (readKeyword("resultset")) {
				SQLStatement select = sqlStatement(line, readUntil(";"));
				expect(';', "expected ';' after the select");
				return new CreateResultSet(variable, select);
			}
			String kind = readKeyword("temporary", "external");
			expect("message");
			QName messageName = new QName("message");
			// Only a temporary message skips the name: its root is the unqualified "message".
			if (!"temporary".equals(kind)) {
				String name = readNameOrString();
				String namespace = "";
				if (readKeyword("in")) {
					expect("namespace");
					namespace = readNameOrString();
				}
				messageName = new QName(namespace, name);
			}
			expect('{', "expected '{' before the selects of the message");
			List<SQLSelectStatement> selects = parseSelects();
			// The ';' after the closing brace is optional.
			readKey(";");
			return new CreateMessage(line, variable, messageName, selects);
		}
		if (readKeyword("XPath")) {
			expect('(', "expected '(' after XPath");
			// The path ends at the first ')', so it cannot contain one itself.
			String path = readUntil(")").trim();
			expect(')', "expected ')' after the path");
			expect(';', "expected ';' after the XPath");
			return new Assignment(line, variable, new Expression(path, "XPath"));
		}
		String expression = readUntil(";").trim();
		if (expression.isEmpty())
			syntaxError("expected an expression");
		expect(';', "expected ';' after the expression");
		return new Assignment(line, variable, new Expression(expression, "Java"));
	}

	/** The selects up to the closing brace, which is read. */
	private List<SQLSelectStatement> parseSelects() throws SyntaxException {
		List<SQLSelectStatement> selects = new ArrayList<SQLSelectStatement>();
		// This reads the '}' that closes this level. For a child level, that is the brace opened
		// by its parent select.
		while (!readKey("}")) {
			if (atEnd())
				syntaxError("expected '}'");
			int line = getLineNumber();
			expect("select");
			expect("into");
			String into = readName('.');
			if (into == null)
				syntaxError("expected the element name after 'into'");
			expect(':', "expected ':' after the element name");
			// Null columns stand for "select *".
			List<ColumnDefinition> columns = null;
			StringBuilder sql = new StringBuilder("select ");
			if (at('*')) {
				skip1();
				sql.append('*');
			}
			else {
				columns = new ArrayList<ColumnDefinition>();
				do {
					// A column in double quotes stays quoted in the SQL. One in single quotes is
					// written bare.
					boolean quoted = at('"');
					String column = readNameOrString();
					// Without AS, the attribute takes the column's name.
					String attribute = readKeyword("AS") ? readNameOrString() : column;
					columns.add(new ColumnDefinition(column, attribute, null));
					sql.append(columns.size() > 1 ? ", " : "").append(quoted ? '"' + column + '"' : column);
				} while (readKey(","));
			}
			expect("from");
			// Two reads start here, one up to ';' and one up to '{'. The text up to '{' is shorter
			// only when a brace opens child selects before the ';'. For " T where A = 1 { ...", it
			// stops at "1 ".
			SourcePos brace = copy();
			String rest = readUntil(";");
			String beforeBrace = brace.readUntil("{");
			boolean hasChildren = beforeBrace.length() < rest.length();
			if (hasChildren)
				copyFrom(brace);
			SQLSelectStatement select = new SQLSelectStatement(line, -1, "", columns);
			addSQL(select, sql.append(" from ").append(hasChildren ? beforeBrace : rest).toString().trim());
			select.setIntoName(into);
			if (hasChildren) {
				expect('{', "expected '{'");
				for (SQLSelectStatement child : parseSelects())
					select.addChildStatement(child);
			}
			else
				expect(';', "expected ';' after the select");
			selects.add(select);
		}
		return selects;
	}

	private SQLStatement sqlStatement(int line, String text) throws SyntaxException {
		if (text.trim().isEmpty())
			syntaxError("expected a statement");
		SQLStatement statement = new SQLStatement(line, -1, "");
		addSQL(statement, text.trim());
		return statement;
	}

	/** Adds the SQL text to the statement, each parameter as a '?' and its expression. */
	private void addSQL(SQLStatement statement, String text) throws SyntaxException {
		// Quoted literals match too, so a ":Name(" inside a string stays SQL text.
		Matcher matcher = PARAMETER.matcher(text);
		int done = 0;
		while (matcher.find()) {
			if (matcher.group(1) == null)
				continue;
			// This finds the ')' matching the parameter's '('. For ":Java(f(a))", depth goes 1, 2,
			// 1, 0 and the expression is "f(a)".
			int depth = 1;
			int end = matcher.end();
			while (end < text.length() && depth > 0) {
				char c = text.charAt(end++);
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			}
			if (depth > 0)
				syntaxError("parameter " + matcher.group() + " not closed");
			// For example, "where ID = :Java(ID + 1)" adds "where ID = ?" and the Java expression
			// "ID + 1".
			statement.addSuffix(text.substring(done, matcher.start()) + "?");
			statement.addParameter(new Expression(text.substring(matcher.end(), end - 1).trim(), matcher.group(1)));
			done = end;
			// Searching resumes behind the parameter, so nothing inside its expression is taken
			// for a literal or another parameter.
			matcher.region(end, text.length());
		}
		statement.addSuffix(text.substring(done));
	}

	private String readNameOrString() throws SyntaxException {
		String result = at('\'') ? readString('\'', "string not closed") : at('"') ? readString('"', "string not closed")
				: readName('.');
		if (result == null)
			syntaxError("expected a name");
		return result;
	}
}

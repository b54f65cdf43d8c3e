// Stand-in for the platform's emds.util.SourcePos: a cursor over a script text for hand-written
// parsers. Tokens are separated by white space and "--", "//" or block comments; each read method skips
// the space behind what it read. Keywords match regardless of case and only as whole words.
package emds.util;

import emds.epi.decl.exceptions.SyntaxException;

import java.math.BigDecimal;
import java.text.MessageFormat;

public class SourcePos implements Cloneable {

	private final String text;
	private final String file;
	private final int firstLine;
	private int pos;

	public SourcePos(String text, int line) {
		this(text, null, line);
	}

	public SourcePos(String text, String file, int line) {
		this.text = text != null ? text : "";
		this.file = file;
		this.firstLine = line;
	}

	/** A copy of this cursor, of the same class, that moves on its own. */
	public SourcePos copy() {
		try {
			return (SourcePos) clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Moves this cursor to the position of the given one (a copy of this one). */
	public void copyFrom(SourcePos source) {
		this.pos = source.pos;
	}

	public boolean atEnd() {
		return pos >= text.length();
	}

	public boolean at(char c) {
		return pos < text.length() && text.charAt(pos) == c;
	}

	/** True if the text goes on with the key (a keyword only as a whole word). */
	public boolean at(String key) {
		if (!text.regionMatches(true, pos, key, 0, key.length()))
			return false;
		int end = pos + key.length();
		return !Character.isJavaIdentifierPart(key.charAt(key.length() - 1)) || end >= text.length()
				|| !Character.isJavaIdentifierPart(text.charAt(end));
	}

	public boolean atName() {
		return pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_');
	}

	public boolean skipSpace() throws SyntaxException {
		int start = pos;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c))
				pos++;
			else if (text.startsWith("--", pos) || text.startsWith("//", pos)) {
				int end = text.indexOf('\n', pos);
				pos = end < 0 ? text.length() : end + 1;
			}
			else if (text.startsWith("/*", pos)) {
				int end = text.indexOf("*/", pos + 2);
				pos = end < 0 ? text.length() : end + 2;
			}
			else
				break;
		}
		return pos > start;
	}

	/** Steps over one character and the space behind it. */
	public void skip1() throws SyntaxException {
		if (pos < text.length())
			pos++;
		skipSpace();
	}

	/** Reads one character and the space behind it; at the end of the text '\0'. */
	public char readCharToken() throws SyntaxException {
		if (atEnd())
			return '\0';
		char c = text.charAt(pos);
		skip1();
		return c;
	}

	public boolean readKey(String key) throws SyntaxException {
		if (!at(key))
			return false;
		pos += key.length();
		skipSpace();
		return true;
	}

	/** Reads the longest of the keys that the text goes on with, or returns null. */
	public String readKey(String[] keys) throws SyntaxException {
		String found = null;
		for (String key : keys) {
			if (at(key) && (found == null || key.length() > found.length()))
				found = key;
		}
		if (found != null)
			readKey(found);
		return found;
	}

	public boolean readKeyword(String keyword) throws SyntaxException {
		return readKey(keyword);
	}

	/** Reads one of the keywords and returns it as given, or returns null. */
	public String readKeyword(String... keywords) throws SyntaxException {
		return readKey(keywords);
	}

	/** Reads a name (a letter or '_', then letters, digits and '_'), or returns null. */
	public String readName() throws SyntaxException {
		return readName('_');
	}

	/** Reads a name that may also hold the given character, or returns null. */
	public String readName(char extra) throws SyntaxException {
		if (!atName())
			return null;
		int start = pos;
		while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos)) || text.charAt(pos) == extra))
			pos++;
		String name = text.substring(start, pos);
		skipSpace();
		return name;
	}

	/** Reads a name with an optional namespace prefix (prefix:local), or returns null. */
	public String readPrefixedName() throws SyntaxException {
		String name = readName();
		if (name != null && at(':') && pos + 1 < text.length() && Character.isLetter(text.charAt(pos + 1))) {
			pos++;
			name = name + ':' + readName();
		}
		return name;
	}

	/** Reads an unsigned number (an Integer, a Long or, with a fraction, a BigDecimal), or returns null. */
	public Number readNumber() throws SyntaxException {
		int start = pos;
		while (pos < text.length() && Character.isDigit(text.charAt(pos)))
			pos++;
		if (pos == start)
			return null;
		boolean fraction = pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1));
		if (fraction) {
			pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos)))
				pos++;
		}
		String number = text.substring(start, pos);
		skipSpace();
		if (fraction)
			return new BigDecimal(number);
		long value = Long.parseLong(number);
		return value <= Integer.MAX_VALUE ? (Number) (int) value : (Number) value;
	}

	/** Reads a string in the quote (a doubled quote stands for one) and returns its content, or null. */
	public String readString(char quote, String error) throws SyntaxException {
		if (!at(quote))
			return null;
		String literal = quoted(quote, error);
		return literal.substring(1, literal.length() - 1).replace(String.valueOf(quote) + quote, String.valueOf(quote));
	}

	/** Reads a string in the quote and returns its content; anything else is a syntax error. */
	public String expectString(char quote, String what) throws SyntaxException {
		String result = readString(quote, what + " not closed");
		if (result == null)
			syntaxError(what + " expected");
		return result;
	}

	/** Reads a literal: a string in single quotes (with the quotes) or a number; else null. */
	public String readLiteral() throws SyntaxException {
		if (at('\''))
			return quoted('\'', "string literal not closed");
		int start = pos;
		Number number = readNumber();
		return number == null ? null : text.substring(start, pos).trim();
	}

	private String quoted(char quote, String error) throws SyntaxException {
		int start = pos;
		int i = pos + 1;
		while (true) {
			if (i >= text.length())
				syntaxError(error);
			if (text.charAt(i) == quote) {
				if (i + 1 < text.length() && text.charAt(i + 1) == quote)
					i += 2;
				else
					break;
			}
			else
				i++;
		}
		pos = i + 1;
		String literal = text.substring(start, pos);
		skipSpace();
		return literal;
	}

	/**
	 * Reads the text up to the stop token, outside quotes and parentheses, or up to the end; the
	 * stop token itself is not read.
	 */
	public String readUntil(String stop) throws SyntaxException {
		int start = pos;
		int depth = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (depth == 0 && at(stop) && (!Character.isJavaIdentifierPart(stop.charAt(0)) || pos == start
					|| !Character.isJavaIdentifierPart(text.charAt(pos - 1))))
				break;
			if (c == '\'' || c == '"') {
				int end = text.indexOf(c, pos + 1);
				pos = end < 0 ? text.length() : end + 1;
				continue;
			}
			if (c == '(')
				depth++;
			else if (c == ')' && depth > 0)
				depth--;
			pos++;
		}
		return text.substring(start, pos);
	}

	/** Reads the text up to the character, or up to the end; the character itself is not read. */
	public String readUntil(char stop) throws SyntaxException {
		int start = pos;
		while (pos < text.length() && text.charAt(pos) != stop)
			pos++;
		return text.substring(start, pos);
	}

	public void expect(char c) throws SyntaxException {
		expect(c, "expected '" + c + "'");
	}

	public void expect(char c, String error) throws SyntaxException {
		if (!at(c))
			syntaxError(error);
		skip1();
	}

	public void expect(String key) throws SyntaxException {
		if (!readKey(key))
			syntaxError("expected '" + key + "'");
	}

	public void syntaxError(String message) throws SyntaxException {
		throw new SyntaxException(message + " at '" + rest() + "'", file, getLineNumber());
	}

	public void syntaxError(String message, Object[] arguments) throws SyntaxException {
		syntaxError(MessageFormat.format(message, arguments));
	}

	/** The line of the position. */
	public int getLineNumber() {
		int line = firstLine;
		for (int i = 0; i < pos && i < text.length(); i++) {
			if (text.charAt(i) == '\n')
				line++;
		}
		return line;
	}

	private String rest() {
		String rest = text.substring(Math.min(pos, text.length()));
		return rest.length() > 30 ? rest.substring(0, 30) + "..." : rest;
	}

	@Override
	public String toString() {
		return "line " + getLineNumber() + ": " + rest();
	}
}

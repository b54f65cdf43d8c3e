package emds.epi.impl.adapter.database.parser;

/**
 * A syntax error of a database script; the message names the line of the error.
 */
public class ParseException extends Exception {

	private static final long	serialVersionUID = 1L;

	/**
	 * The parser passes its SyntaxException as the cause.
	 */
	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}

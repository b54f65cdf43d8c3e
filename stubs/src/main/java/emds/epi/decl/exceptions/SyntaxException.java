// Stand-in for the platform's emds.epi.decl.exceptions.SyntaxException: a syntax error in a script,
// with the script's name and the line of the error in its message.
package emds.epi.decl.exceptions;

public class SyntaxException extends ConfigurationException {

	private static final long serialVersionUID = 1L;

	public SyntaxException(String message, String file, int line) {
		super(format(message, file, line));
	}

	public SyntaxException(String message, String file, int line, Throwable cause) {
		super(format(message, file, line), cause);
	}

	private static String format(String message, String file, int line) {
		return (file != null ? file + ", " : "") + "line " + line + ": " + message;
	}
}

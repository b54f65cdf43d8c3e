// Stand-in for the platform's emds.epi.decl.exceptions.EpiBaseException: the base of the platform's
// checked exceptions.
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public EpiBaseException(String message) {
		super(message);
	}

	public EpiBaseException(Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public EpiBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}

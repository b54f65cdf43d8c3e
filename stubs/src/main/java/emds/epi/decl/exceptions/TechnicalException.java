// Stand-in for the platform's emds.epi.decl.exceptions.TechnicalException: a technical failure;
// the flag (whether the caller's transaction is to be rolled back) is not kept here.
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	public TechnicalException(String message, boolean rollback) {
		super(message);
	}

	public TechnicalException(Throwable cause, boolean rollback) {
		super(cause);
	}

	public TechnicalException(String message, Throwable cause, boolean rollback) {
		super(message, cause);
	}
}

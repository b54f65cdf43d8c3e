/*
 * Checked exception whose message also carries the cause's text when a cause is attached.
 */
package emds.epi.impl.adapter.dbmapper;

/**
 * Mapping and compiler errors
 *
 */
public class MappingException extends Exception {
	static final long serialVersionUID = 1;

	public MappingException(String message) {
		super(message);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Rebuilt on each call, e.g. "bad column caused by java.sql.SQLException: …" when an
	 * SQLException is the cause.
	 */
	public String getMessage() {
		StringBuilder errorMessage = new StringBuilder(100);
		errorMessage.append(super.getMessage());
		Throwable cause = this.getCause();
		if (cause != null) {
			errorMessage.append(" caused by ");
			errorMessage.append(cause);
		}
		return errorMessage.toString();
	}
}

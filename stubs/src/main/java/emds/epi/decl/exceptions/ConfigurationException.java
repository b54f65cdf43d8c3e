// Stand-in for the platform's emds.epi.decl.exceptions.ConfigurationException: a fault in a
// channel's configuration or script.
package emds.epi.decl.exceptions;

public class ConfigurationException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}

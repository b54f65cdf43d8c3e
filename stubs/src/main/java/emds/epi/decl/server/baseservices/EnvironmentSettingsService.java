// Stand-in for the platform's emds.epi.decl.server.baseservices.EnvironmentSettingsService: the
// settings of the server's environment.
package emds.epi.decl.server.baseservices;

public interface EnvironmentSettingsService {

	/** The setting's value, or null if it is not set. */
	String getParameterValue(String name);
}

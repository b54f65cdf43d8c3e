// Stand-in for the platform's emds.epi.decl.server.security.SecurityService: the credentials of the
// landscape.
package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;

public interface SecurityService {

	Credential lookupCredential(NamedReference<Credential> reference) throws EpiBaseException;

	Object getAuthenticationData(AuthenticationType type, NamedReference<Credential> reference)
			throws EpiBaseException;
}

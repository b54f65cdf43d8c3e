// Stand-in for the platform's emds.epi.decl.modell.security.CredentialType.
package emds.epi.decl.modell.security;

public enum CredentialType {
	TECHNICAL_LOGIN
}

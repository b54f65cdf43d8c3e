// Stand-in for the platform's emds.epi.decl.modell.security.AuthenticationType.
package emds.epi.decl.modell.security;

public enum AuthenticationType {
	PASSWORD
}

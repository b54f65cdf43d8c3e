// Stand-in for the platform's emds.epi.decl.modell.ServiceExchangePattern.
package emds.epi.decl.modell;

public enum ServiceExchangePattern {
	REQUEST, REQUEST_RESPONSE
}

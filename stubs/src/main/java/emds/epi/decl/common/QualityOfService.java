// Stand-in for the platform's emds.epi.decl.common.QualityOfService: how reliably a message is
// to be delivered.
package emds.epi.decl.common;

public enum QualityOfService {
	VOLATILE
}

// Stand-in for the platform's emds.epi.decl.server.communicationengine.SerializerMode: the direction of
// a byte stream.
package emds.epi.decl.server.communicationengine;

public enum SerializerMode {
	INGOING
}

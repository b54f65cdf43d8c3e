// Stand-in for the platform's emds.epi.decl.server.event.EventType.
package emds.epi.decl.server.event;

public enum EventType {
	ERROR, WARNING
}

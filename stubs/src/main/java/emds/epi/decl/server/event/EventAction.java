// Stand-in for the platform's emds.epi.decl.server.event.EventAction.
package emds.epi.decl.server.event;

public enum EventAction {
	UNDEFINED
}

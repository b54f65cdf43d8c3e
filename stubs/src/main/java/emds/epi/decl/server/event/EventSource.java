// Stand-in for the platform's emds.epi.decl.server.event.EventSource.
package emds.epi.decl.server.event;

public enum EventSource {
	CHANNEL_INSTANCE
}

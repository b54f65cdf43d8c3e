// Stand-in for the platform's emds.epi.decl.server.processengine.ProcessSignal: how a process ended
// that an event started.
package emds.epi.decl.server.processengine;

public enum ProcessSignal {
}

// Stand-in for the platform's emds.epi.decl.modell.StreamStepConfig: a filter step of a channel's
// byte stream (none are offered here).
package emds.epi.decl.modell;

public class StreamStepConfig {
}

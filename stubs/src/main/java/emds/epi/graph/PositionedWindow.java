// Stand-in for the platform's emds.epi.graph.PositionedWindow: keys under which the designer
// remembers where a window was placed.
package emds.epi.graph;

public final class PositionedWindow {

	public static final String DB_OUTBOUND_CREATE_DB_MSG = "DB_OUTBOUND_CREATE_DB_MSG";

	private PositionedWindow() {
	}
}

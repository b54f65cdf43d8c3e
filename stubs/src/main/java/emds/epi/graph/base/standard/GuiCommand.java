// Stand-in for the platform's emds.epi.graph.base.standard.GuiCommand: a command the user gives in
// the designer.
package emds.epi.graph.base.standard;

import java.awt.Window;

public interface GuiCommand {

	String getCommand();

	/** The window the command was given in. */
	Window getOwner();
}

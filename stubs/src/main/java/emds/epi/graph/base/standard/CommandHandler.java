// Stand-in for the platform's emds.epi.graph.base.standard.CommandHandler: carries out designer
// commands of a plug-in.
package emds.epi.graph.base.standard;

import emds.epi.decl.exceptions.EpiBaseException;

public interface CommandHandler {

	void executeCommand(GuiCommand command) throws EpiBaseException;

	boolean supportsCommand(GuiCommand command);

	String getCategory();

	String[] getSupportedCommands();
}

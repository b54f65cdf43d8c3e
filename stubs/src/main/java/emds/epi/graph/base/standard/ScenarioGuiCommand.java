// Stand-in for the platform's emds.epi.graph.base.standard.ScenarioGuiCommand: a designer command on
// a process scenario.
package emds.epi.graph.base.standard;

import emds.epi.decl.modell.ProcessScenario;

import java.awt.Window;

public class ScenarioGuiCommand implements GuiCommand {

	private final String command;
	private final Window owner;
	private final ProcessScenario scenario;

	public ScenarioGuiCommand(String command, Window owner, ProcessScenario scenario) {
		this.command = command;
		this.owner = owner;
		this.scenario = scenario;
	}

	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public Window getOwner() {
		return owner;
	}

	public ProcessScenario getScenario() {
		return scenario;
	}
}

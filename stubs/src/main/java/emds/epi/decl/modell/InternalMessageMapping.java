// Stand-in for the platform's emds.epi.decl.modell.InternalMessageMapping: a message mapping that the
// platform's own mapping engine runs.
package emds.epi.decl.modell;

public class InternalMessageMapping extends MessageMapping {

	public InternalMessageMapping(String processScenarioID, long id) {
		super(processScenarioID, id);
	}
}

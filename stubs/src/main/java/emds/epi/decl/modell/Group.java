// Stand-in for the platform's emds.epi.decl.modell.Group: a group of scenario elements of one kind,
// as the designer shows them in its tree.
package emds.epi.decl.modell;

public class Group<T> extends ScenarioElement {

	public Group(String processScenarioID, String name) {
		super(processScenarioID, 0);
		setName(name);
	}
}

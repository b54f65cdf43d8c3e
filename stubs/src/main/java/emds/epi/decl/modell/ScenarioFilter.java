// Stand-in for the platform's emds.epi.decl.modell.ScenarioFilter: chooses the elements a selection
// box offers.
package emds.epi.decl.modell;

public interface ScenarioFilter<T> {

	boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<T> info);
}

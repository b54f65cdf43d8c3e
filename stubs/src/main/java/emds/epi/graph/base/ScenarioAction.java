// Stand-in for the platform's emds.epi.graph.base.ScenarioAction: what happened to a scenario element.
package emds.epi.graph.base;

public enum ScenarioAction {
	CHANGED_ELEMENT
}

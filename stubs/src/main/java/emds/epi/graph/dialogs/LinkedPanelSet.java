// Stand-in for the platform's emds.epi.graph.dialogs.LinkedPanelSet: the pages of a wizard, from the
// first one along their links.
package emds.epi.graph.dialogs;

public class LinkedPanelSet {

	private final LinkedPanelDescriptor first;

	public LinkedPanelSet(LinkedPanelDescriptor first) {
		this.first = first;
	}

	public LinkedPanelDescriptor getFirst() {
		return first;
	}
}

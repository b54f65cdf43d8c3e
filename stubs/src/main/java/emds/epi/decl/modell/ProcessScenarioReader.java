// Stand-in for the platform's emds.epi.decl.modell.ProcessScenarioReader: reads the elements of a
// process scenario.
package emds.epi.decl.modell;

import java.util.List;

public interface ProcessScenarioReader {

	String getID();

	/** The element the reference points at; null for a null reference or a missing element. */
	<T> T load(Reference<T> reference);

	/** The infos of all elements of a kind (see Reference). */
	@SuppressWarnings("rawtypes")
	List<ScenarioElementInfo> getInfos(String kind);

	/** The infos of the elements that refer to the given one. */
	List<ScenarioElementInfo<?>> getReferrers(Reference<?> reference);
}

// Stand-in for the platform's emds.epi.decl.modell.ProcessScenario: a process scenario the designer
// edits: creates, stores and removes elements.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ProcessScenario extends ProcessScenarioReader {

	/** A new, not yet stored element of the class with a fresh id. */
	<T extends ScenarioElement> T create(Class<T> elementClass) throws EpiBaseException;

	void store(ScenarioElement element) throws EpiBaseException;

	void remove(Reference<?> reference) throws EpiBaseException;

	<T> Group<T> getBaseGroup(String kind, Class<T> elementClass);
}

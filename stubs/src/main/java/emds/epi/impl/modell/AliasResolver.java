// Stand-in for the platform's emds.epi.impl.modell.AliasResolver: resolves a named reference (an
// alias of a landscape element) to the reference of the element it names.
package emds.epi.impl.modell;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public final class AliasResolver {

	private AliasResolver() {
	}

	/** Adds the reference the name stands for; nothing for null. */
	public static <T> void resolveAlias(ProcessScenarioReader scenario, Class<T> elementClass,
			NamedReference<T> alias, List<Reference<?>> referenceList) {
		if (alias != null)
			referenceList.add(new Reference<T>(alias.getProcessScenarioID(), elementClass.getSimpleName(), alias.getName()));
	}
}

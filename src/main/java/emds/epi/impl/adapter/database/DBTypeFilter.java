/*
 * A scenario filter that accepts only those message types whose element info has the property
 * isBoType set to exactly "true".
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;

public class DBTypeFilter implements ScenarioFilter<MessageType> {
	private boolean isBoType(ScenarioElementInfo<MessageType> typeInfo) {

		String val = typeInfo.getProperty("isBoType");

		// Comparing from the literal yields false instead of throwing when the property is
		// missing.
		return "true".equals(val);
	}

	public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<MessageType> info) {
		return isBoType(info);
	}

}

/*
 * Base for scripts tied to a type node id and object name; subclasses report through hasText
 * whether they carry text, and clone copies the fields shallowly, logging and returning null if
 * cloning fails.
 */
package emds.epi.impl.adapter.database.boadapter;

import emds.util.LogHelper;

public abstract class BoScript implements Cloneable {

	protected String                 typeNodeId;
	protected String                 objectName;
	
	protected BoScript(String typeNodeId, String objectName) {
		this.typeNodeId = typeNodeId;
		this.objectName = objectName;
	}

	public abstract boolean hasText();

	protected BoScript clone() {
		try {
			return (BoScript) super.clone();
		} catch (CloneNotSupportedException e) {
			LogHelper.logError("Failed to clone script", e);
			return null;
		}
	}

	public String getTypeNodeId() {
		return typeNodeId;
	}

	public String getObjectName() {
		return objectName;
	}

}

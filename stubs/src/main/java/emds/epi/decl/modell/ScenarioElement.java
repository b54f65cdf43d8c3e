// Stand-in for the platform's emds.epi.decl.modell.ScenarioElement: an element of a process
// scenario (channel, interface, type, mapping, landscape entry), stored field by field.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import javax.xml.namespace.QName;

public abstract class ScenarioElement {

	private String processScenarioID;
	private long id;
	private String name;
	private Reference<?> group;

	protected ScenarioElement(String processScenarioID, long id) {
		this.processScenarioID = processScenarioID;
		this.id = id;
	}

	public String getProcessScenarioID() {
		return processScenarioID;
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public QName getQualifiedName() {
		return new QName(processScenarioID, name);
	}

	/** The kind of element: the class right below ScenarioElement (or EnvironmentEntry). */
	public String getKind() {
		Class<?> c = getClass();
		while (c.getSuperclass() != ScenarioElement.class && c.getSuperclass() != EnvironmentEntry.class)
			c = c.getSuperclass();
		return c.getSimpleName();
	}

	@SuppressWarnings("rawtypes")
	public Reference getReference() {
		return new Reference<Object>(processScenarioID, getKind(), name);
	}

	public void setGroup(Reference<?> group) {
		this.group = group;
	}

	/** Adds the elements this one refers to. */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		if (group != null)
			referenceList.add(group);
	}

	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
	}

	public void onRemove(ProcessScenario scenario) throws EpiBaseException {
	}

	public boolean supportsCopy() {
		return false;
	}
}

// Stand-in for the platform's emds.epi.decl.modell.Channel: the stored configuration of a channel,
// with its channel type and its default interface (operation).
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;

public abstract class Channel extends ScenarioElement {

	private String channelTypeName;
	private Reference<ServiceInterface> defaultInterface;
	private List<Reference<ServiceInterface>> interfaces = new ArrayList<Reference<ServiceInterface>>();

	protected Channel(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	public String getChannelTypeName() {
		return channelTypeName;
	}

	public void setChannelTypeName(String channelTypeName) {
		this.channelTypeName = channelTypeName;
	}

	public Reference<ServiceInterface> getDefaultOperation() {
		return defaultInterface;
	}

	public void setDefaultInterface(Reference<ServiceInterface> defaultInterface) {
		this.defaultInterface = defaultInterface;
	}

	public void addInterface(ProcessScenario scenario, Reference<ServiceInterface> serviceInterface) {
		if (!interfaces.contains(serviceInterface))
			interfaces.add(serviceInterface);
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		referenceList.addAll(interfaces);
	}

	/** Gives the target (a new channel of the same type) copies of this channel's interfaces. */
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		target.channelTypeName = channelTypeName;
		target.interfaces = new ArrayList<Reference<ServiceInterface>>();
		for (Reference<ServiceInterface> ref : interfaces) {
			ServiceInterface original = scenario.load(ref);
			ServiceInterface copy = scenario.create(ServiceInterface.class);
			copy.setName(original.getName());
			copy.setExchangePattern(original.getExchangePattern());
			copy.setParameter(emds.util.type.TypeHelper.cloneParameterList(original.getParameter()));
			scenario.store(copy);
			target.interfaces.add(copy.getReference());
			if (ref.equals(defaultInterface))
				target.defaultInterface = copy.getReference();
		}
	}
}

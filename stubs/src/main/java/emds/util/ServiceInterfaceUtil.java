// Stand-in for the platform's emds.util.ServiceInterfaceUtil: creates and updates the interfaces
// (operations) of channels.
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;

import java.util.List;

public class ServiceInterfaceUtil {

	private final ProcessScenario scenario;

	public ServiceInterfaceUtil(ProcessScenario scenario) {
		this.scenario = scenario;
	}

	/**
	 * Creates and stores the channel's default interface.
	 * 
	 * @param oneWay whether the caller does not wait (not kept here)
	 */
	@SuppressWarnings("unchecked")
	public void createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern, String name,
			boolean oneWay, List<Parameter> parameters) throws EpiBaseException {
		ServiceInterface serviceInterface = scenario.create(ServiceInterface.class);
		serviceInterface.setName(name);
		serviceInterface.setExchangePattern(pattern);
		serviceInterface.setParameter(parameters);
		scenario.store(serviceInterface);
		Reference<ServiceInterface> reference = serviceInterface.getReference();
		channel.setDefaultInterface(reference);
		channel.addInterface(scenario, reference);
	}

	/** Sets the parameters of the interface and stores it. */
	public void prepareInterface(Reference<ServiceInterface> operation, List<Parameter> parameters)
			throws EpiBaseException {
		ServiceInterface serviceInterface = scenario.load(operation);
		serviceInterface.setParameter(parameters);
		scenario.store(serviceInterface);
	}
}

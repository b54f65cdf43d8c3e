// Stand-in for the platform's emds.epi.decl.modell.ServiceInterface: an operation of a channel with
// its exchange pattern and parameters; referred to by its id, since every channel names its
// interface DEFAULT_INTERFACE.
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class ServiceInterface extends ScenarioElement {

	private ServiceExchangePattern exchangePattern;
	private List<Parameter> parameter = new ArrayList<Parameter>();

	public ServiceInterface(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Reference getReference() {
		return new Reference<ServiceInterface>(getProcessScenarioID(), "ServiceInterface", String.valueOf(getID()));
	}

	public ServiceExchangePattern getExchangePattern() {
		return exchangePattern;
	}

	public void setExchangePattern(ServiceExchangePattern exchangePattern) {
		this.exchangePattern = exchangePattern;
	}

	public List<Parameter> getParameter() {
		return parameter;
	}

	public void setParameter(List<Parameter> parameter) {
		this.parameter = parameter != null ? new ArrayList<Parameter>(parameter) : new ArrayList<Parameter>();
	}
}

// Stand-in for the platform's emds.epi.decl.server.processengine.dispatcher.FiredEvent: an event of a
// channel with its properties (MSG: the message).
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

import javax.xml.namespace.QName;

public class FiredEvent {

	private final QName name;
	private final VariableContainer eventProperties = new LocalVars();

	public FiredEvent(QName name, QualityOfService qos, Reference<?> source) {
		this.name = name;
	}

	public QName getName() {
		return name;
	}

	public VariableContainer getEventProperties() {
		return eventProperties;
	}
}

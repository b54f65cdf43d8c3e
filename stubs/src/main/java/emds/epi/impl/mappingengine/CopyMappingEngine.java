// Stand-in for the platform's mapping engine (service "MappingService"): runs a message mapping of
// the scenario as a copy of the source message (variable MSG) into the target constructor. Each
// element below the source root whose name the target type has at that place is written under the
// target type's namespace: a complex one with createElement/closeElement, a simple one with
// addSimpleElement and its text cast to the target element's type. The target root is implicit.
package emds.epi.impl.mappingengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.XMLElementDef;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CopyMappingEngine implements MappingEngine {

	private final ProcessScenarioReader scenario;

	public CopyMappingEngine(ProcessScenarioReader scenario) {
		this.scenario = scenario;
	}

	@Override
	public ExecutableMapping getExclusiveMappingReference(Reference<?> mapping, long timeout) throws EpiBaseException {
		MessageMapping messageMapping = (MessageMapping) scenario.load(mapping);
		if (messageMapping == null)
			throw new ConfigurationException("no message mapping " + mapping);
		XMLElementDef targetRoot = ((MessageType) scenario.load(messageMapping.getTarget())).getContentTree(scenario);
		return (variables, target, validation) -> {
			Message message = (Message) variables.getVariable("MSG");
			if (message == null)
				throw new ConfigurationException("mapping " + messageMapping.getName() + ": no source message MSG");
			copyChildren(((Document) message.getContent(Document.class)).getDocumentElement(), targetRoot, target);
		};
	}

	private static void copyChildren(Element source, XMLElementDef targetDef, MessageConstructor target) throws EpiBaseException {
		String namespace = targetDef.getName().getNamespaceURI();
		for (Node node = source.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			QName name = new QName(namespace, node.getLocalName());
			XMLElementDef childDef = targetDef.lookupChildDef(name);
			if (childDef == null)
				continue;
			if (childDef.isSimple())
				target.addSimpleElement(name, childDef.getValueType().cast(node.getTextContent()));
			else {
				target.createElement(name, null);
				copyChildren((Element) node, childDef, target);
				target.closeElement();
			}
		}
	}

	@Override
	public void releaseMappingReference(ExecutableMapping mapping) {
	}
}

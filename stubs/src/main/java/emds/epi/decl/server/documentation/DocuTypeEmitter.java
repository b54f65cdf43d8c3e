// Stand-in for the platform's emds.epi.decl.server.documentation.DocuTypeEmitter: writes the
// documentation of a channel type's channels.
package emds.epi.decl.server.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;

import javax.xml.stream.XMLStreamWriter;

public interface DocuTypeEmitter {

	void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter,
			ScenarioElement element) throws Exception;

	/** The type the emitter documents, "Channel." and the config's class name. */
	String getSupportedType();
}

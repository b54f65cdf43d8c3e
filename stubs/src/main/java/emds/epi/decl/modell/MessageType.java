// Stand-in for the platform's emds.epi.decl.modell.MessageType: a message type of the scenario, an
// XML schema file whose global element of the type's name (or first one) is the message's root.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.SchemaReader;

import java.io.File;

public class MessageType extends ScenarioElement {

	private final File schemaFile;

	public MessageType(String processScenarioID, String name, File schemaFile) {
		super(processScenarioID, 0);
		setName(name);
		this.schemaFile = schemaFile;
	}

	public RootElementDef getContentTree(ProcessScenarioReader scenario) throws EpiBaseException {
		return SchemaReader.read(schemaFile, getName());
	}
}

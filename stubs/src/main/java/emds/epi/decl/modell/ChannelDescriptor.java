// Stand-in for the platform's emds.epi.decl.modell.ChannelDescriptor: a channel type of the plug-in
// descriptor with the classes of its config, instance, editor, validator and documentation.
package emds.epi.decl.modell;

public class ChannelDescriptor {

	private final String name;
	private final String configClass;
	private final String instanceClass;
	private final String editorClass;
	private final String validatorClass;
	private final String docuClass;

	public ChannelDescriptor(String name, String configClass, String instanceClass, String editorClass,
			String validatorClass, String docuClass) {
		this.name = name;
		this.configClass = configClass;
		this.instanceClass = instanceClass;
		this.editorClass = editorClass;
		this.validatorClass = validatorClass;
		this.docuClass = docuClass;
	}

	public String getName() {
		return name;
	}

	public String getConfigClass() {
		return configClass;
	}

	public String getInstanceClass() {
		return instanceClass;
	}

	public String getEditorClass() {
		return editorClass;
	}

	public String getValidatorClass() {
		return validatorClass;
	}

	public String getDocuClass() {
		return docuClass;
	}
}

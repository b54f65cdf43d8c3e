// Stand-in for the platform's emds.util.swing.JSecurityComboBox: lets the user choose a credential of
// the landscape settings.
package emds.util.swing;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;

public class JSecurityComboBox extends ScenarioElementComboBox<Credential> {

	private static final long serialVersionUID = 1L;

	public JSecurityComboBox(CredentialType type) {
		super(Credential.class);
	}

	public void selectByReference(NamedReference<Credential> reference) {
		super.selectByReference(reference == null ? null
				: new Reference<Credential>(reference.getProcessScenarioID(), "Credential", reference.getName()));
	}

	@Override
	public NamedReference<Credential> getSelectedReference() {
		Reference<Credential> ref = super.getSelectedReference();
		return ref == null ? null : new NamedReference<Credential>(ref.getProcessScenarioID(), "Credential", ref.getKey());
	}
}

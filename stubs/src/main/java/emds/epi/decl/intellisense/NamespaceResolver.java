// Stand-in for the platform's emds.epi.decl.intellisense.NamespaceResolver: the namespaces an editor
// declares for its expressions.
package emds.epi.decl.intellisense;

import emds.epi.decl.modell.process.NamespaceDeclaration;

import java.util.List;

public interface NamespaceResolver {

	List<NamespaceDeclaration> getNamespaceDeclaration();

	void updateNamespaceDeclaration(List<NamespaceDeclaration> declarations);
}

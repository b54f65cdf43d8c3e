// Stand-in for the platform's emds.epi.decl.modell.process.NamespaceDeclaration: a prefix and its
// namespace URI.
package emds.epi.decl.modell.process;

public class NamespaceDeclaration {

	private final String prefix;
	private final String namespaceURI;

	public NamespaceDeclaration(String prefix, String namespaceURI) {
		this.prefix = prefix;
		this.namespaceURI = namespaceURI;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}
}

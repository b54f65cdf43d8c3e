// Stand-in for the platform's emds.epi.decl.server.documentation.DocuContainer: the documentation
// being written.
package emds.epi.decl.server.documentation;

public interface DocuContainer {
}

// Stand-in for the platform's emds.mapping.data.StructuredContent: content of a message that path
// expressions are evaluated on.
package emds.mapping.data;

public interface StructuredContent {
}

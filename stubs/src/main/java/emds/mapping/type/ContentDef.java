// Stand-in for the platform's emds.mapping.type.ContentDef: a node of a message type's tree.
package emds.mapping.type;

public abstract class ContentDef {

	public abstract String getDisplayName();
}

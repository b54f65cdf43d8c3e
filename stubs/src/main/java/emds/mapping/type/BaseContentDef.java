// Stand-in for the platform's emds.mapping.type.BaseContentDef: a node of a message type's tree with
// a stable id (its path from the root).
package emds.mapping.type;

public abstract class BaseContentDef extends ContentDef {

	public abstract String getId();

	/** True for a node that holds a value and no children. */
	public abstract boolean isSimple();
}

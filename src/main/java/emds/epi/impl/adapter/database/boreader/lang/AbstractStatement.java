package emds.epi.impl.adapter.database.boreader.lang;

/** Common base class of all statements.
 */
public abstract class AbstractStatement implements Statement {
    @Override
    public String toString() {
        // Renders through writeTo, so toString shows the statement in its source syntax.
        StringBuilder builder = new StringBuilder(200);
        writeTo(builder);
        return builder.toString();
    }
}

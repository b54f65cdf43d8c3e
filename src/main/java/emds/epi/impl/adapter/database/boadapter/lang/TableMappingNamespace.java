package emds.epi.impl.adapter.database.boadapter.lang;

import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;

import java.util.HashSet;

/**
 * <p>
 * This is an implementation of a BoNamespace that binds to the elements of a BusinessObjectType and
 * their parent elements.
 * 
 * @see BoNamespace
 */
public class TableMappingNamespace extends BoNamespace
{
    /**
     * Parent-relative and absolute paths are resolved here.
     */
    private BoNamespace upper;
    private HashSet<String> names;

    public TableMappingNamespace(BoNamespace upper, XMLElementDef targetDef) {
        super();
        this.upper = upper;
        this.names = new HashSet<String>();
        // Only simple child elements become local names.
        for (BaseContentDef childDef : targetDef.getChildDefs()) {
            if (childDef.isSimple()) {
                names.add(childDef.getDisplayName());
            }
        }
    }

    protected void addGlobal(String varname) {
        upper.addGlobal(varname);
    }

    public boolean contains(String path) {
        if (path.startsWith("../")) {
            // parent access
            String name = path.substring(3);
            return upper.contains(name);
        }
        if (path.startsWith("/")) {
            // global access
            return upper.contains(path);
        }
        return names.contains(path);
    }

}

// Stand-in for the platform's emds.mapping.type.ContentVisitor: visits the elements of a type tree.
package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ContentVisitor {

	/** Visits an element; returns false to skip its children. */
	boolean visit(XMLElementDef elementDef) throws EpiBaseException;
}

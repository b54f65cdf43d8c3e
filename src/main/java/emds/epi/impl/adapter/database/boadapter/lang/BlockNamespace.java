/*
 * Namespace for one block that keeps local names on top of an enclosing namespace. Lookups check
 * the local set first and then the enclosing one. Global names are passed on to the enclosing
 * namespace.
 */
package emds.epi.impl.adapter.database.boadapter.lang;

import java.util.HashSet;

/**
 * Namespace für einen Block.
 */
public class BlockNamespace extends BoNamespace {

	private BoNamespace fields;
	private HashSet<String> names;

	public BlockNamespace(BoNamespace fields) {
		this.fields = fields;
		this.names = new HashSet<String>();
	}

	@Override
	protected void addGlobal(String varname) {
		this.fields.addGlobal(varname);
	}

	/**
	 * Names the enclosing namespace already knows are not repeated locally. A name starting with
	 * "/" is also registered globally without the slash, and kept locally with it.
	 */
	public void add(String varname) {
		if (this.fields.contains(varname))
			return;
		if (varname.startsWith("/")) {
			addGlobal(varname.substring(1));
		}
		this.names.add(varname);
	}

	@Override
	public boolean contains(String varname) {
		if (this.names.contains(varname))
			return true;
		return this.fields.contains(varname);
	}
}

package emds.epi.impl.adapter.database.boadapter;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.database.boadapter.lang.Block;
import emds.epi.impl.adapter.database.boadapter.lang.Statement;
import emds.epi.impl.adapter.database.boadapter.lang.TriggerParser;

public class Trigger extends Block {
	/**
	 * Points of time at which database triggers are executed.
	 */
	public enum Type {BEFORE_CHANGE, AFTER_ENTER, BEFORE_LEAVE};

	private Type type;
	private TableMapping tableMapping;

	/**
	 * Must be called before setScript, since the parser receives the mapping held at that moment.
	 */
	public void setTableMapping(TableMapping tableMapping) {
		this.tableMapping = tableMapping;
	}

	Trigger(Type type) {
		this.type = type;
	}
	
	/**
	 * Check whether this Trigger should be executed at trigger point "triggerType"
	 * @param triggerType
	 * @return
	 */
	boolean hasType(Type triggerType) {
		return this.type == triggerType;
	}
	
	/**
	 * Parses the trigger script into a list of statements.
	 * @param script
	 * @return false if the script contains no statement
	 * @throws SyntaxException
	 */
	public boolean setScript(String script) throws SyntaxException {
		// The trigger type is passed so the parser can check statements against this trigger
		// point.
		TriggerParser parser = new TriggerParser(script, this.type);
		parser.setTableMapping(tableMapping);
		Statement next = parser.parseStatement();
		// An empty script adds nothing and reports false.
		if (next == null) {
			return false;
		}
		while (next != null) {
			// Statements are appended after any already in the block, so a second call
			// accumulates.
			add(next);
			next = parser.parseStatement();
		}
		return true;
	}
}

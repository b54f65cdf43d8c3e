package emds.epi.impl.adapter.database.parser.syntax;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * <code>VAR = create [temporary|external] message "name" in namespace "uri" { selects }</code>:
 * builds a message whose root element is the message name (a temporary message has the root
 * element <code>message</code>); each row of each select becomes an element below it.
 */
public class CreateMessage {

	private final int						line;
	private final String					variable;
	/**
	 * For a temporary message this is the unqualified name "message". Without "in namespace", the
	 * namespace is empty.
	 */
	private final QName						messageName;
	/**
	 * These are the top-level selects; child selects hang below them.
	 */
	private final List<SQLSelectStatement>	selects;

	public CreateMessage(int line, String variable, QName messageName, List<SQLSelectStatement> selects) {
		this.line = line;
		this.variable = variable;
		this.messageName = messageName;
		this.selects = selects;
	}

	public int getLine() {
		return line;
	}

	public String getVariable() {
		return variable;
	}

	public QName getMessageName() {
		return messageName;
	}

	public List<SQLSelectStatement> getSelects() {
		return selects;
	}
}

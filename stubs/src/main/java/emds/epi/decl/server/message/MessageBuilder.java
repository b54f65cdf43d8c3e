// Stand-in for the platform's emds.epi.decl.server.message.MessageBuilder: builds a message.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.BasicNamespaceContext;

public interface MessageBuilder {

	/** The prefixes to write the message's elements with ("" is the default namespace). */
	void setNamespaceContext(BasicNamespaceContext namespaces);

	Message getMessage() throws EpiBaseException;

	void close() throws EpiBaseException;
}

// Stand-in for the platform's emds.epi.decl.server.message.MessageConstructor: builds a message
// element by element below its (implicit) root element.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

public interface MessageConstructor extends MessageBuilder {

	/** Opens a child element of the current one; it becomes the current element. */
	void createElement(QName name, String keyName) throws EpiBaseException;

	/** Adds a child element with the value as its text; a null value adds nothing. */
	void addSimpleElement(QName name, Object value) throws EpiBaseException;

	/** Sets the text of the current element. */
	void addContent(Object value) throws EpiBaseException;

	void setAttribute(String name, Object value) throws EpiBaseException;

	/** Closes the current element; its parent becomes the current element. */
	void closeElement() throws EpiBaseException;
}

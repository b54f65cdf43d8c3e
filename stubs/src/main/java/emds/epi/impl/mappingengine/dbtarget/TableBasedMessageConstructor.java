// Stand-in for the platform's emds.epi.impl.mappingengine.dbtarget.TableBasedMessageConstructor: a
// message constructor that writes the elements it is given as table rows.
package emds.epi.impl.mappingengine.dbtarget;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.sql.Connection;

import javax.xml.namespace.QName;

public class TableBasedMessageConstructor implements MessageConstructor {

	public TableBasedMessageConstructor(TableConfigurationMap tables) {
		throw new UnsupportedOperationException("comes with the target mapper");
	}

	public void setConnection(Connection connection) {
	}

	@Override
	public void setNamespaceContext(BasicNamespaceContext namespaces) {
	}

	@Override
	public void createElement(QName name, String keyName) throws EpiBaseException {
	}

	@Override
	public void addSimpleElement(QName name, Object value) throws EpiBaseException {
	}

	@Override
	public void addContent(Object value) throws EpiBaseException {
	}

	@Override
	public void setAttribute(String name, Object value) throws EpiBaseException {
	}

	@Override
	public void closeElement() throws EpiBaseException {
	}

	@Override
	public Message getMessage() {
		return null;
	}

	@Override
	public void close() throws EpiBaseException {
	}
}

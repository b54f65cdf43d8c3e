// Stand-in for the platform's emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl: the
// deserializers "in.xml" (the bytes are the message's XML) and "in.binary" (the message is a
// <binary> element holding the bytes as Base64).
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.message.Message;

import java.util.Base64;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class MessageSerializerFactoryImpl implements MessageSerializerFactory {

	private static final MessageSerializerFactoryImpl INSTANCE = new MessageSerializerFactoryImpl();

	private MessageSerializerFactoryImpl() {
	}

	public static MessageSerializerFactoryImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public MessageDeSerializer createMessageDeSerializer(String processScenarioID, MessageSerializationConfig config)
			throws ConfigurationException {
		String id = config != null ? config.getSerializerId() : null;
		if (!"in.xml".equals(id) && !"in.binary".equals(id))
			throw new ConfigurationException("unknown deserializer " + id);
		boolean xml = id.equals("in.xml");
		return (in, properties) -> {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document document;
				if (xml)
					document = factory.newDocumentBuilder().parse(in);
				else {
					document = factory.newDocumentBuilder().newDocument();
					document.appendChild(document.createElement("binary"))
							.setTextContent(Base64.getEncoder().encodeToString(in.readAllBytes()));
				}
				String ns = document.getDocumentElement().getNamespaceURI();
				return new Message(new QName(ns != null ? ns : "", document.getDocumentElement().getLocalName()),
						document, properties);
			}
			catch (Exception e) {
				throw new TechnicalException("cannot read the message: " + e.getMessage(), e, false);
			}
		};
	}
}

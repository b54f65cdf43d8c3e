// Stand-in for the platform's emds.epi.decl.server.message.MessageStore: hands out builders of new
// messages (as XML documents) and message lists.
package emds.epi.decl.server.message;

import java.util.Map;

import javax.xml.namespace.QName;

public class MessageStore {

	/** A builder whose message has a root element of the message type's name. */
	public <T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> properties,
			Class<T> builderClass, boolean optimizeForMassData) {
		return builderClass.cast(new DOMMessageConstructor(messageType, properties));
	}

	public MessageListFactory getMessageListFactory() {
		return new MessageListFactory();
	}
}

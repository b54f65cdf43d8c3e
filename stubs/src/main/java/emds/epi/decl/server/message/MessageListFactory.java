// Stand-in for the platform's emds.epi.decl.server.message.MessageListFactory.
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;

public class MessageListFactory {

	public MessageList createAnonymousMessageList(QualityOfService qos) {
		return new MessageList();
	}
}

// Stand-in for the platform's emds.epi.decl.server.message.MessageList: a list of messages.
package emds.epi.decl.server.message;

import java.util.ArrayList;
import java.util.List;

public class MessageList {

	private final List<Message> messages = new ArrayList<Message>();

	public void add(Message message) {
		messages.add(message);
	}

	public List<Message> getMessages() {
		return messages;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("MessageList (" + messages.size() + ")");
		for (Message message : messages)
			result.append('\n').append(message);
		return result.toString();
	}
}

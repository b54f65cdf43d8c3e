// Stand-in for the platform's emds.epi.decl.modell.MessageSerializationConfig: which (de)serializer a
// channel uses for its byte stream.
package emds.epi.decl.modell;

public class MessageSerializationConfig {

	private String serializerId;
	private String defaultContentType;

	public MessageSerializationConfig(String serializerId, String defaultContentType) {
		this.serializerId = serializerId;
		this.defaultContentType = defaultContentType;
	}

	public String getSerializerId() {
		return serializerId;
	}

	public String getDefaultContentType() {
		return defaultContentType;
	}

	@Override
	public String toString() {
		return serializerId;
	}
}

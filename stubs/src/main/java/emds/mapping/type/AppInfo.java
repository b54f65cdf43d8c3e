// Stand-in for the platform's emds.mapping.type.AppInfo: one xs:appinfo annotation of a type node
// (an element below xs:appinfo: its name, attributes and text).
package emds.mapping.type;

import java.util.Map;

public class AppInfo {

	private final String name;
	private final Map<String, String> attributes;
	private final String content;

	public AppInfo(String name, Map<String, String> attributes, String content) {
		this.name = name;
		this.attributes = attributes;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getAttributeValue(String attributeName) {
		return attributes.get(attributeName);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getContent() {
		return content;
	}
}
